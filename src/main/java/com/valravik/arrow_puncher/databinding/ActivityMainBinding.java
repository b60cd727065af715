/*
 * Gives typed access to 56 child views of the activity_main layout, plus its ConstraintLayout
 * root, so callers can use fields instead of id lookups. Both inflate methods build
 * R.layout.activity_main and hand its root to bind. bind looks up each required child in a fixed
 * order and passes them all to the private constructor in one call. A binding object therefore
 * exists only when every lookup succeeded; otherwise bind throws and names the first id that was
 * absent. Every field is final and is set once in the constructor, so the object never changes
 * after it is built.
 */
package com.valravik.arrow_puncher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valravik.arrow_puncher.R;

/**
 * Meets the ViewBinding contract through getRoot. Instances can only come from bind, because the
 * constructor is private.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and typed as ConstraintLayout because bind casts the view it receives to that
   * class. Callers reach it only through getRoot, unlike the public child fields.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public field is assigned once from a lookup that bind has already checked for null, so
   * callers can use it without a null check. Fields, constructor parameters and bind's lookups all
   * follow the same alphabetical order of field names. That order decides which id is reported
   * when several are missing: if both button_no and text_error are absent, the exception names
   * button_no.
   */
  @NonNull
  public final Button buttonNo;

  @NonNull
  public final Button buttonRestEnd;

  @NonNull
  public final Button buttonRestStart;

  @NonNull
  public final ImageButton buttonSettei;

  @NonNull
  public final Button buttonSetteiClose;

  @NonNull
  public final ImageButton buttonSyukkin;

  @NonNull
  public final ImageButton buttonTaikin;

  @NonNull
  public final ImageButton buttonTouroku;

  @NonNull
  public final Button buttonYes;

  @NonNull
  public final ConstraintLayout constraintDialogAuth;

  @NonNull
  public final ConstraintLayout constraintDialogAuthInputs;

  @NonNull
  public final ConstraintLayout constraintRadioGroupMode;

  @NonNull
  public final EditText dialogAuthEditTextMail;

  @NonNull
  public final EditText dialogAuthEditTextPass;

  @NonNull
  public final TextView dialogAuthMail;

  @NonNull
  public final TextView dialogAuthMessage;

  @NonNull
  public final TextView dialogAuthPass;

  @NonNull
  public final TextView dialogAuthTitle;

  @NonNull
  public final Button dialogButtonAuth;

  @NonNull
  public final Button dialogButtonNo;

  @NonNull
  public final Button dialogButtonOk;

  @NonNull
  public final Button dialogButtonYes;

  @NonNull
  public final ImageButton dialogClose;

  @NonNull
  public final TextView dialogMessage0;

  @NonNull
  public final TextView dialogOkDatetime;

  @NonNull
  public final TextView dialogOkMessage;

  @NonNull
  public final TextView dialogOkTitle;

  @NonNull
  public final TextView dialogTitle0;

  @NonNull
  public final TextView dialogYesNoMessage;

  @NonNull
  public final TextView dialogYesNoTitle;

  @NonNull
  public final ImageView dummyRadioButtonCard;

  @NonNull
  public final ImageView dummyRadioButtonCardOff;

  @NonNull
  public final ImageView dummyRadioButtonPass;

  @NonNull
  public final ImageView dummyRadioButtonPassOff;

  @NonNull
  public final ImageView imageView1;

  @NonNull
  public final ImageView imageView2;

  @NonNull
  public final ImageView imageView3;

  @NonNull
  public final ImageView imageView4;

  @NonNull
  public final ConstraintLayout layoutInButtons;

  @NonNull
  public final ConstraintLayout layoutMainButtons;

  @NonNull
  public final ConstraintLayout layoutOutButtons;

  @NonNull
  public final ConstraintLayout layoutRestEnd;

  @NonNull
  public final ConstraintLayout layoutRestStart;

  @NonNull
  public final RadioButton radioButtonCard;

  @NonNull
  public final RadioButton radioButtonPass;

  @NonNull
  public final RadioGroup radioGroupMode;

  @NonNull
  public final TextView textDatetime;

  @NonNull
  public final TextView textError;

  @NonNull
  public final TextView textMessage;

  @NonNull
  public final TextView textRestEnd;

  @NonNull
  public final TextView textRestStart;

  @NonNull
  public final RelativeLayout viewDialog0;

  @NonNull
  public final RelativeLayout viewDialogAuth;

  @NonNull
  public final RelativeLayout viewDialogOk;

  @NonNull
  public final RelativeLayout viewDialogYesNo;

  @NonNull
  public final RelativeLayout viewSetteiBackground;

  /**
   * Stores each argument without further checks, relying on bind to have rejected nulls first.
   * Many neighbouring parameters share a type, such as the runs of TextViews and
   * ConstraintLayouts. Swapping two positions in bind's call would still compile but would wire
   * the wrong view to a field.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull Button buttonNo,
      @NonNull Button buttonRestEnd, @NonNull Button buttonRestStart,
      @NonNull ImageButton buttonSettei, @NonNull Button buttonSetteiClose,
      @NonNull ImageButton buttonSyukkin, @NonNull ImageButton buttonTaikin,
      @NonNull ImageButton buttonTouroku, @NonNull Button buttonYes,
      @NonNull ConstraintLayout constraintDialogAuth,
      @NonNull ConstraintLayout constraintDialogAuthInputs,
      @NonNull ConstraintLayout constraintRadioGroupMode,
      @NonNull EditText dialogAuthEditTextMail, @NonNull EditText dialogAuthEditTextPass,
      @NonNull TextView dialogAuthMail, @NonNull TextView dialogAuthMessage,
      @NonNull TextView dialogAuthPass, @NonNull TextView dialogAuthTitle,
      @NonNull Button dialogButtonAuth, @NonNull Button dialogButtonNo,
      @NonNull Button dialogButtonOk, @NonNull Button dialogButtonYes,
      @NonNull ImageButton dialogClose, @NonNull TextView dialogMessage0,
      @NonNull TextView dialogOkDatetime, @NonNull TextView dialogOkMessage,
      @NonNull TextView dialogOkTitle, @NonNull TextView dialogTitle0,
      @NonNull TextView dialogYesNoMessage, @NonNull TextView dialogYesNoTitle,
      @NonNull ImageView dummyRadioButtonCard, @NonNull ImageView dummyRadioButtonCardOff,
      @NonNull ImageView dummyRadioButtonPass, @NonNull ImageView dummyRadioButtonPassOff,
      @NonNull ImageView imageView1, @NonNull ImageView imageView2, @NonNull ImageView imageView3,
      @NonNull ImageView imageView4, @NonNull ConstraintLayout layoutInButtons,
      @NonNull ConstraintLayout layoutMainButtons, @NonNull ConstraintLayout layoutOutButtons,
      @NonNull ConstraintLayout layoutRestEnd, @NonNull ConstraintLayout layoutRestStart,
      @NonNull RadioButton radioButtonCard, @NonNull RadioButton radioButtonPass,
      @NonNull RadioGroup radioGroupMode, @NonNull TextView textDatetime,
      @NonNull TextView textError, @NonNull TextView textMessage, @NonNull TextView textRestEnd,
      @NonNull TextView textRestStart, @NonNull RelativeLayout viewDialog0,
      @NonNull RelativeLayout viewDialogAuth, @NonNull RelativeLayout viewDialogOk,
      @NonNull RelativeLayout viewDialogYesNo, @NonNull RelativeLayout viewSetteiBackground) {
    // The root is kept only so that getRoot can return it. Each child goes into the field with its
    // own name.
    this.rootView = rootView;
    this.buttonNo = buttonNo;
    this.buttonRestEnd = buttonRestEnd;
    this.buttonRestStart = buttonRestStart;
    this.buttonSettei = buttonSettei;
    this.buttonSetteiClose = buttonSetteiClose;
    this.buttonSyukkin = buttonSyukkin;
    this.buttonTaikin = buttonTaikin;
    this.buttonTouroku = buttonTouroku;
    this.buttonYes = buttonYes;
    this.constraintDialogAuth = constraintDialogAuth;
    this.constraintDialogAuthInputs = constraintDialogAuthInputs;
    this.constraintRadioGroupMode = constraintRadioGroupMode;
    this.dialogAuthEditTextMail = dialogAuthEditTextMail;
    this.dialogAuthEditTextPass = dialogAuthEditTextPass;
    this.dialogAuthMail = dialogAuthMail;
    this.dialogAuthMessage = dialogAuthMessage;
    this.dialogAuthPass = dialogAuthPass;
    this.dialogAuthTitle = dialogAuthTitle;
    this.dialogButtonAuth = dialogButtonAuth;
    this.dialogButtonNo = dialogButtonNo;
    this.dialogButtonOk = dialogButtonOk;
    this.dialogButtonYes = dialogButtonYes;
    this.dialogClose = dialogClose;
    this.dialogMessage0 = dialogMessage0;
    this.dialogOkDatetime = dialogOkDatetime;
    this.dialogOkMessage = dialogOkMessage;
    this.dialogOkTitle = dialogOkTitle;
    this.dialogTitle0 = dialogTitle0;
    this.dialogYesNoMessage = dialogYesNoMessage;
    this.dialogYesNoTitle = dialogYesNoTitle;
    this.dummyRadioButtonCard = dummyRadioButtonCard;
    this.dummyRadioButtonCardOff = dummyRadioButtonCardOff;
    this.dummyRadioButtonPass = dummyRadioButtonPass;
    this.dummyRadioButtonPassOff = dummyRadioButtonPassOff;
    this.imageView1 = imageView1;
    this.imageView2 = imageView2;
    this.imageView3 = imageView3;
    this.imageView4 = imageView4;
    this.layoutInButtons = layoutInButtons;
    this.layoutMainButtons = layoutMainButtons;
    this.layoutOutButtons = layoutOutButtons;
    this.layoutRestEnd = layoutRestEnd;
    this.layoutRestStart = layoutRestStart;
    this.radioButtonCard = radioButtonCard;
    this.radioButtonPass = radioButtonPass;
    this.radioGroupMode = radioGroupMode;
    this.textDatetime = textDatetime;
    this.textError = textError;
    this.textMessage = textMessage;
    this.textRestEnd = textRestEnd;
    this.textRestStart = textRestStart;
    this.viewDialog0 = viewDialog0;
    this.viewDialogAuth = viewDialogAuth;
    this.viewDialogOk = viewDialogOk;
    this.viewDialogYesNo = viewDialogYesNo;
    this.viewSetteiBackground = viewSetteiBackground;
  }

  /**
   * Returns the same object that bind received, narrowing ViewBinding's View return type to
   * ConstraintLayout. This is the view to display or attach.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent and no attachment. Because there is no container, the inflater has nothing to
   * generate LayoutParams from the root element's layout attributes against, and the caller must
   * attach getRoot itself.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so inflate returns the layout root rather than the parent,
    // which is what bind must receive. Passing parent still lets the inflater create LayoutParams
    // suited to that parent. Attaching, when asked for, is then done separately with addView.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // The root is added to parent before bind runs, so if bind throws, the root stays added to
    // parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // Any exception from bind reaches the caller unchanged; inflate adds no handling of its own.
    return bind(root);
  }

  /**
   * Searches below rootView for each id and stops at the first lookup that returns null.
   * findChildViewById searches the whole subtree under rootView's children, not only the direct
   * children. A view nested several levels deep is still found, but rootView itself is never
   * matched.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the missing view's id, reported after the block.
    int id;
    missingId: {
      // id is set before every lookup, so at any break it holds exactly the id whose lookup
      // failed. Moving an assignment below its lookup would make the error report the previous id.
      id = R.id.button_no;
      // findChildViewById is generic, and its result is cast to the declared local type on
      // assignment. A view with this id but an unrelated class would therefore throw
      // ClassCastException instead of breaking out.
      Button buttonNo = ViewBindings.findChildViewById(rootView, id);
      if (buttonNo == null) {
        break missingId;
      }

      id = R.id.button_rest_end;
      Button buttonRestEnd = ViewBindings.findChildViewById(rootView, id);
      if (buttonRestEnd == null) {
        break missingId;
      }

      id = R.id.button_rest_start;
      Button buttonRestStart = ViewBindings.findChildViewById(rootView, id);
      if (buttonRestStart == null) {
        break missingId;
      }

      id = R.id.button_settei;
      ImageButton buttonSettei = ViewBindings.findChildViewById(rootView, id);
      if (buttonSettei == null) {
        break missingId;
      }

      id = R.id.button_settei_close;
      Button buttonSetteiClose = ViewBindings.findChildViewById(rootView, id);
      if (buttonSetteiClose == null) {
        break missingId;
      }

      id = R.id.button_syukkin;
      ImageButton buttonSyukkin = ViewBindings.findChildViewById(rootView, id);
      if (buttonSyukkin == null) {
        break missingId;
      }

      id = R.id.button_taikin;
      ImageButton buttonTaikin = ViewBindings.findChildViewById(rootView, id);
      if (buttonTaikin == null) {
        break missingId;
      }

      id = R.id.button_touroku;
      ImageButton buttonTouroku = ViewBindings.findChildViewById(rootView, id);
      if (buttonTouroku == null) {
        break missingId;
      }

      id = R.id.button_yes;
      Button buttonYes = ViewBindings.findChildViewById(rootView, id);
      if (buttonYes == null) {
        break missingId;
      }

      id = R.id.constraintDialogAuth;
      ConstraintLayout constraintDialogAuth = ViewBindings.findChildViewById(rootView, id);
      if (constraintDialogAuth == null) {
        break missingId;
      }

      id = R.id.constraintDialogAuthInputs;
      ConstraintLayout constraintDialogAuthInputs = ViewBindings.findChildViewById(rootView, id);
      if (constraintDialogAuthInputs == null) {
        break missingId;
      }

      // Java names are the resource ids with underscores removed and the following letter
      // capitalized. For example, constraintRadioGroup_mode becomes constraintRadioGroupMode and
      // layout_MainButtons becomes layoutMainButtons. Renaming an id in the layout renames its
      // R.id constant and this field.
      id = R.id.constraintRadioGroup_mode;
      ConstraintLayout constraintRadioGroupMode = ViewBindings.findChildViewById(rootView, id);
      if (constraintRadioGroupMode == null) {
        break missingId;
      }

      id = R.id.dialog_auth_editText_mail;
      // Both EditText fields point at the live views in the layout, so text entered later is read
      // through these fields rather than through a copy.
      EditText dialogAuthEditTextMail = ViewBindings.findChildViewById(rootView, id);
      if (dialogAuthEditTextMail == null) {
        break missingId;
      }

      id = R.id.dialog_auth_editText_pass;
      EditText dialogAuthEditTextPass = ViewBindings.findChildViewById(rootView, id);
      if (dialogAuthEditTextPass == null) {
        break missingId;
      }

      id = R.id.dialog_auth_mail;
      TextView dialogAuthMail = ViewBindings.findChildViewById(rootView, id);
      if (dialogAuthMail == null) {
        break missingId;
      }

      id = R.id.dialog_auth_message;
      TextView dialogAuthMessage = ViewBindings.findChildViewById(rootView, id);
      if (dialogAuthMessage == null) {
        break missingId;
      }

      id = R.id.dialog_auth_pass;
      TextView dialogAuthPass = ViewBindings.findChildViewById(rootView, id);
      if (dialogAuthPass == null) {
        break missingId;
      }

      id = R.id.dialog_auth_title;
      TextView dialogAuthTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogAuthTitle == null) {
        break missingId;
      }

      id = R.id.dialog_button_auth;
      Button dialogButtonAuth = ViewBindings.findChildViewById(rootView, id);
      if (dialogButtonAuth == null) {
        break missingId;
      }

      id = R.id.dialog_button_no;
      Button dialogButtonNo = ViewBindings.findChildViewById(rootView, id);
      if (dialogButtonNo == null) {
        break missingId;
      }

      id = R.id.dialog_button_ok;
      Button dialogButtonOk = ViewBindings.findChildViewById(rootView, id);
      if (dialogButtonOk == null) {
        break missingId;
      }

      id = R.id.dialog_button_yes;
      Button dialogButtonYes = ViewBindings.findChildViewById(rootView, id);
      if (dialogButtonYes == null) {
        break missingId;
      }

      // Unlike the other dialog buttons, this one is declared as ImageButton. The declared local
      // type decides which class the found view must have.
      id = R.id.dialog_close;
      ImageButton dialogClose = ViewBindings.findChildViewById(rootView, id);
      if (dialogClose == null) {
        break missingId;
      }

      id = R.id.dialog_message_0;
      TextView dialogMessage0 = ViewBindings.findChildViewById(rootView, id);
      if (dialogMessage0 == null) {
        break missingId;
      }

      id = R.id.dialog_ok_datetime;
      TextView dialogOkDatetime = ViewBindings.findChildViewById(rootView, id);
      if (dialogOkDatetime == null) {
        break missingId;
      }

      id = R.id.dialog_ok_message;
      TextView dialogOkMessage = ViewBindings.findChildViewById(rootView, id);
      if (dialogOkMessage == null) {
        break missingId;
      }

      id = R.id.dialog_ok_title;
      TextView dialogOkTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogOkTitle == null) {
        break missingId;
      }

      id = R.id.dialog_title_0;
      TextView dialogTitle0 = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitle0 == null) {
        break missingId;
      }

      id = R.id.dialog_yes_no_message;
      TextView dialogYesNoMessage = ViewBindings.findChildViewById(rootView, id);
      if (dialogYesNoMessage == null) {
        break missingId;
      }

      id = R.id.dialog_yes_no_title;
      TextView dialogYesNoTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogYesNoTitle == null) {
        break missingId;
      }

      id = R.id.dummy_radioButton_card;
      ImageView dummyRadioButtonCard = ViewBindings.findChildViewById(rootView, id);
      if (dummyRadioButtonCard == null) {
        break missingId;
      }

      id = R.id.dummy_radioButton_card_off;
      ImageView dummyRadioButtonCardOff = ViewBindings.findChildViewById(rootView, id);
      if (dummyRadioButtonCardOff == null) {
        break missingId;
      }

      id = R.id.dummy_radioButton_pass;
      ImageView dummyRadioButtonPass = ViewBindings.findChildViewById(rootView, id);
      if (dummyRadioButtonPass == null) {
        break missingId;
      }

      id = R.id.dummy_radioButton_pass_off;
      ImageView dummyRadioButtonPassOff = ViewBindings.findChildViewById(rootView, id);
      if (dummyRadioButtonPassOff == null) {
        break missingId;
      }

      id = R.id.imageView1;
      ImageView imageView1 = ViewBindings.findChildViewById(rootView, id);
      if (imageView1 == null) {
        break missingId;
      }

      id = R.id.imageView2;
      ImageView imageView2 = ViewBindings.findChildViewById(rootView, id);
      if (imageView2 == null) {
        break missingId;
      }

      id = R.id.imageView3;
      ImageView imageView3 = ViewBindings.findChildViewById(rootView, id);
      if (imageView3 == null) {
        break missingId;
      }

      id = R.id.imageView4;
      ImageView imageView4 = ViewBindings.findChildViewById(rootView, id);
      if (imageView4 == null) {
        break missingId;
      }

      id = R.id.layout_inButtons;
      ConstraintLayout layoutInButtons = ViewBindings.findChildViewById(rootView, id);
      if (layoutInButtons == null) {
        break missingId;
      }

      id = R.id.layout_MainButtons;
      ConstraintLayout layoutMainButtons = ViewBindings.findChildViewById(rootView, id);
      if (layoutMainButtons == null) {
        break missingId;
      }

      id = R.id.layout_outButtons;
      ConstraintLayout layoutOutButtons = ViewBindings.findChildViewById(rootView, id);
      if (layoutOutButtons == null) {
        break missingId;
      }

      id = R.id.layout_rest_end;
      ConstraintLayout layoutRestEnd = ViewBindings.findChildViewById(rootView, id);
      if (layoutRestEnd == null) {
        break missingId;
      }

      id = R.id.layout_rest_start;
      ConstraintLayout layoutRestStart = ViewBindings.findChildViewById(rootView, id);
      if (layoutRestStart == null) {
        break missingId;
      }

      id = R.id.radioButton_card;
      // The two radio buttons and radioGroup_mode are each looked up on their own. The binding
      // records no parent–child link between them.
      RadioButton radioButtonCard = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonCard == null) {
        break missingId;
      }

      id = R.id.radioButton_pass;
      RadioButton radioButtonPass = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonPass == null) {
        break missingId;
      }

      id = R.id.radioGroup_mode;
      RadioGroup radioGroupMode = ViewBindings.findChildViewById(rootView, id);
      if (radioGroupMode == null) {
        break missingId;
      }

      id = R.id.text_datetime;
      TextView textDatetime = ViewBindings.findChildViewById(rootView, id);
      if (textDatetime == null) {
        break missingId;
      }

      id = R.id.text_error;
      TextView textError = ViewBindings.findChildViewById(rootView, id);
      if (textError == null) {
        break missingId;
      }

      id = R.id.text_message;
      TextView textMessage = ViewBindings.findChildViewById(rootView, id);
      if (textMessage == null) {
        break missingId;
      }

      id = R.id.text_rest_end;
      TextView textRestEnd = ViewBindings.findChildViewById(rootView, id);
      if (textRestEnd == null) {
        break missingId;
      }

      id = R.id.text_rest_start;
      TextView textRestStart = ViewBindings.findChildViewById(rootView, id);
      if (textRestStart == null) {
        break missingId;
      }

      id = R.id.view_dialog_0;
      // The RelativeLayout containers are required like every other view. Their presence is
      // checked only after all earlier ids have been found.
      RelativeLayout viewDialog0 = ViewBindings.findChildViewById(rootView, id);
      if (viewDialog0 == null) {
        break missingId;
      }

      id = R.id.view_dialog_auth;
      RelativeLayout viewDialogAuth = ViewBindings.findChildViewById(rootView, id);
      if (viewDialogAuth == null) {
        break missingId;
      }

      id = R.id.view_dialog_ok;
      RelativeLayout viewDialogOk = ViewBindings.findChildViewById(rootView, id);
      if (viewDialogOk == null) {
        break missingId;
      }

      id = R.id.view_dialog_yes_no;
      RelativeLayout viewDialogYesNo = ViewBindings.findChildViewById(rootView, id);
      if (viewDialogYesNo == null) {
        break missingId;
      }

      id = R.id.view_settei_background;
      // Getting past this check means all 56 lookups returned non-null views.
      RelativeLayout viewSetteiBackground = ViewBindings.findChildViewById(rootView, id);
      if (viewSetteiBackground == null) {
        break missingId;
      }

      // rootView is cast to ConstraintLayout only here, after every child has been found. A root
      // of another class would pass all lookups that match and then throw ClassCastException at
      // this point, not the missing-view exception.
      return new ActivityMainBinding((ConstraintLayout) rootView, buttonNo, buttonRestEnd,
          buttonRestStart, buttonSettei, buttonSetteiClose, buttonSyukkin, buttonTaikin,
          buttonTouroku, buttonYes, constraintDialogAuth, constraintDialogAuthInputs,
          constraintRadioGroupMode, dialogAuthEditTextMail, dialogAuthEditTextPass, dialogAuthMail,
          dialogAuthMessage, dialogAuthPass, dialogAuthTitle, dialogButtonAuth, dialogButtonNo,
          dialogButtonOk, dialogButtonYes, dialogClose, dialogMessage0, dialogOkDatetime,
          dialogOkMessage, dialogOkTitle, dialogTitle0, dialogYesNoMessage, dialogYesNoTitle,
          dummyRadioButtonCard, dummyRadioButtonCardOff, dummyRadioButtonPass,
          dummyRadioButtonPassOff, imageView1, imageView2, imageView3, imageView4,
          layoutInButtons, layoutMainButtons, layoutOutButtons, layoutRestEnd, layoutRestStart,
          radioButtonCard, radioButtonPass, radioGroupMode, textDatetime, textError, textMessage,
          textRestEnd, textRestStart, viewDialog0, viewDialogAuth, viewDialogOk, viewDialogYesNo,
          viewSetteiBackground);
    }
    // Reached only through a break. getResourceName gives the full "package:type/entry" form, for
    // example "com.valravik.arrow_puncher:id/button_no". An id with no resource name would
    // throw Resources.NotFoundException here instead.
    String missingId = rootView.getResources().getResourceName(id);
    // The method throws NullPointerException rather than returning null, in keeping with its
    // @NonNull return. The local String missingId does not clash with the block label of the same
    // name, because Java keeps labels and variables in separate namespaces.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
