/*
 * Turns the activity_card_list layout into one object whose public final fields hold its buttons,
 * text views, password field, list view and dialog layouts, so callers use the widgets without
 * looking them up by id. Both inflate overloads inflate the layout and hand its root to bind. Bind
 * looks up each required child in a fixed order and builds an instance only when every lookup
 * finds a view. A missing view stops binding with a NullPointerException that names the first
 * absent id. Fields are written once in the private constructor and nothing else is stored, so a
 * binding only reflects the view tree it was built from.
 */
package com.valravik.arrow_puncher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valravik.arrow_puncher.R;

/**
 * Each instance holds references into a single inflated tree, and getRoot hands back the same
 * RelativeLayout that bind received, so the binding and its root stay paired.
 */
public final class ActivityCardListBinding implements ViewBinding {
  /**
   * Kept private and typed as RelativeLayout because bind casts the root to that class; outside
   * code reaches it only through getRoot.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Every public field below is non-null on any instance, because the only constructor is private
   * and bind calls it only after all lookups have succeeded.
   */
  @NonNull
  public final Button buttonAuth;

  @NonNull
  public final Button buttonConfirmNo;

  @NonNull
  public final Button buttonConfirmYes;

  @NonNull
  public final ImageButton buttonPasswordClose;

  @NonNull
  public final Button buttonRegister;

  @NonNull
  public final ImageButton buttonRegisterClose;

  @NonNull
  public final ImageButton buttonRegisteredClose;

  @NonNull
  public final Button buttonRegisteredOk;

  @NonNull
  public final EditText edittextPassword;

  @NonNull
  public final ImageView imageviewDialogConfirmBackground;

  @NonNull
  public final ImageView imageviewDialogPassowrdBackground;

  @NonNull
  public final ImageView imageviewDialogRegisterBackground;

  @NonNull
  public final ImageView imageviewDialogRegisteredBackground;

  @NonNull
  public final RelativeLayout layoutDialogConfirm;

  @NonNull
  public final RelativeLayout layoutDialogPassword;

  @NonNull
  public final RelativeLayout layoutDialogRegister;

  @NonNull
  public final RelativeLayout layoutDialogRegistered;

  @NonNull
  public final RelativeLayout layoutHeader;

  @NonNull
  public final ListView listviewEmployees;

  @NonNull
  public final TextView textviewConfirmMessage;

  @NonNull
  public final TextView textviewConfirmTitle;

  @NonNull
  public final TextView textviewEmployeesError;

  @NonNull
  public final TextView textviewName;

  @NonNull
  public final TextView textviewPassword;

  @NonNull
  public final TextView textviewPasswordError;

  @NonNull
  public final TextView textviewPasswordMessage;

  @NonNull
  public final TextView textviewPasswordTitle;

  @NonNull
  public final TextView textviewRegister;

  @NonNull
  public final TextView textviewRegisterError;

  @NonNull
  public final TextView textviewRegisterMessage;

  @NonNull
  public final TextView textviewRegisterState;

  @NonNull
  public final TextView textviewRegisterTitle;

  @NonNull
  public final TextView textviewRegisteredMessage;

  @NonNull
  public final TextView textviewRegisteredTitle;

  /**
   * Parameters follow the same order as the fields and as the argument list at the end of bind.
   * Many share a type, such as the long run of TextView parameters, so swapping two still compiles
   * but binds the wrong widget to a field.
   */
  private ActivityCardListBinding(@NonNull RelativeLayout rootView, @NonNull Button buttonAuth,
      @NonNull Button buttonConfirmNo, @NonNull Button buttonConfirmYes,
      @NonNull ImageButton buttonPasswordClose, @NonNull Button buttonRegister,
      @NonNull ImageButton buttonRegisterClose, @NonNull ImageButton buttonRegisteredClose,
      @NonNull Button buttonRegisteredOk, @NonNull EditText edittextPassword,
      @NonNull ImageView imageviewDialogConfirmBackground,
      @NonNull ImageView imageviewDialogPassowrdBackground,
      @NonNull ImageView imageviewDialogRegisterBackground,
      @NonNull ImageView imageviewDialogRegisteredBackground,
      @NonNull RelativeLayout layoutDialogConfirm, @NonNull RelativeLayout layoutDialogPassword,
      @NonNull RelativeLayout layoutDialogRegister, @NonNull RelativeLayout layoutDialogRegistered,
      @NonNull RelativeLayout layoutHeader, @NonNull ListView listviewEmployees,
      @NonNull TextView textviewConfirmMessage, @NonNull TextView textviewConfirmTitle,
      @NonNull TextView textviewEmployeesError, @NonNull TextView textviewName,
      @NonNull TextView textviewPassword, @NonNull TextView textviewPasswordError,
      @NonNull TextView textviewPasswordMessage, @NonNull TextView textviewPasswordTitle,
      @NonNull TextView textviewRegister, @NonNull TextView textviewRegisterError,
      @NonNull TextView textviewRegisterMessage, @NonNull TextView textviewRegisterState,
      @NonNull TextView textviewRegisterTitle, @NonNull TextView textviewRegisteredMessage,
      @NonNull TextView textviewRegisteredTitle) {
    // These are plain reference stores with no checks, so the non-null guarantee rests entirely on
    // bind.
    this.rootView = rootView;
    this.buttonAuth = buttonAuth;
    this.buttonConfirmNo = buttonConfirmNo;
    this.buttonConfirmYes = buttonConfirmYes;
    this.buttonPasswordClose = buttonPasswordClose;
    this.buttonRegister = buttonRegister;
    this.buttonRegisterClose = buttonRegisterClose;
    this.buttonRegisteredClose = buttonRegisteredClose;
    this.buttonRegisteredOk = buttonRegisteredOk;
    this.edittextPassword = edittextPassword;
    this.imageviewDialogConfirmBackground = imageviewDialogConfirmBackground;
    this.imageviewDialogPassowrdBackground = imageviewDialogPassowrdBackground;
    this.imageviewDialogRegisterBackground = imageviewDialogRegisterBackground;
    this.imageviewDialogRegisteredBackground = imageviewDialogRegisteredBackground;
    this.layoutDialogConfirm = layoutDialogConfirm;
    this.layoutDialogPassword = layoutDialogPassword;
    this.layoutDialogRegister = layoutDialogRegister;
    this.layoutDialogRegistered = layoutDialogRegistered;
    this.layoutHeader = layoutHeader;
    this.listviewEmployees = listviewEmployees;
    this.textviewConfirmMessage = textviewConfirmMessage;
    this.textviewConfirmTitle = textviewConfirmTitle;
    this.textviewEmployeesError = textviewEmployeesError;
    this.textviewName = textviewName;
    this.textviewPassword = textviewPassword;
    this.textviewPasswordError = textviewPasswordError;
    this.textviewPasswordMessage = textviewPasswordMessage;
    this.textviewPasswordTitle = textviewPasswordTitle;
    this.textviewRegister = textviewRegister;
    this.textviewRegisterError = textviewRegisterError;
    this.textviewRegisterMessage = textviewRegisterMessage;
    this.textviewRegisterState = textviewRegisterState;
    this.textviewRegisterTitle = textviewRegisterTitle;
    this.textviewRegisteredMessage = textviewRegisteredMessage;
    this.textviewRegisteredTitle = textviewRegisteredTitle;
  }

  /**
   * Narrows the View return type of ViewBinding to RelativeLayout, so callers need no cast.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Returns the stored root rather than inflating again, so repeated calls give the same object.
    return rootView;
  }

  @NonNull
  public static ActivityCardListBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attach, so the root comes back detached and the inflater has
    // no parent from which to build LayoutParams for the layout's root attributes. The caller must
    // add the root to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCardListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, even when the caller asks to attach. When attaching,
    // LayoutInflater returns the parent rather than the inflated root, and bind needs the layout's
    // own root. Passing parent still lets the inflater build matching LayoutParams.
    View root = inflater.inflate(R.layout.activity_card_list, parent, false);
    // Attaching is done by hand after inflation. A true flag with a null parent fails at addView
    // with a NullPointerException, so callers that ask to attach must pass a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // The binding wraps root, not parent, even when attached, so getRoot always gives the inflated
    // layout.
    return bind(root);
  }

  /**
   * Also works on a view tree inflated elsewhere, as long as it comes from this layout. The
   * lookups search below rootView, and the final cast requires rootView to be a RelativeLayout; a
   * wrong root type throws ClassCastException only after every lookup has succeeded.
   */
  @NonNull
  public static ActivityCardListBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // The labeled block stands in for per-view error handling: a break skips the return and lands
    // on the throw below, with id still holding the id of the failed lookup. If both button_auth
    // and textview_name are missing, only button_auth is reported because it is checked first.
    missingId: {
      id = R.id.button_auth;
      // findChildViewById is generic, so its result is cast to the declared variable type on
      // assignment. An id that points at a widget of another class raises ClassCastException here
      // instead of the missing-view error.
      Button buttonAuth = ViewBindings.findChildViewById(rootView, id);
      if (buttonAuth == null) {
        break missingId;
      }

      id = R.id.button_confirm_no;
      Button buttonConfirmNo = ViewBindings.findChildViewById(rootView, id);
      if (buttonConfirmNo == null) {
        break missingId;
      }

      id = R.id.button_confirm_yes;
      Button buttonConfirmYes = ViewBindings.findChildViewById(rootView, id);
      if (buttonConfirmYes == null) {
        break missingId;
      }

      id = R.id.button_password_close;
      ImageButton buttonPasswordClose = ViewBindings.findChildViewById(rootView, id);
      if (buttonPasswordClose == null) {
        break missingId;
      }

      id = R.id.button_register;
      Button buttonRegister = ViewBindings.findChildViewById(rootView, id);
      if (buttonRegister == null) {
        break missingId;
      }

      id = R.id.button_register_close;
      ImageButton buttonRegisterClose = ViewBindings.findChildViewById(rootView, id);
      if (buttonRegisterClose == null) {
        break missingId;
      }

      id = R.id.button_registered_close;
      ImageButton buttonRegisteredClose = ViewBindings.findChildViewById(rootView, id);
      if (buttonRegisteredClose == null) {
        break missingId;
      }

      id = R.id.button_registered_ok;
      Button buttonRegisteredOk = ViewBindings.findChildViewById(rootView, id);
      if (buttonRegisteredOk == null) {
        break missingId;
      }

      id = R.id.edittext_password;
      EditText edittextPassword = ViewBindings.findChildViewById(rootView, id);
      if (edittextPassword == null) {
        break missingId;
      }

      id = R.id.imageview_dialog_confirm_background;
      ImageView imageviewDialogConfirmBackground = ViewBindings.findChildViewById(rootView, id);
      if (imageviewDialogConfirmBackground == null) {
        break missingId;
      }

      id = R.id.imageview_dialog_passowrd_background;
      ImageView imageviewDialogPassowrdBackground = ViewBindings.findChildViewById(rootView, id);
      if (imageviewDialogPassowrdBackground == null) {
        break missingId;
      }

      id = R.id.imageview_dialog_register_background;
      ImageView imageviewDialogRegisterBackground = ViewBindings.findChildViewById(rootView, id);
      if (imageviewDialogRegisterBackground == null) {
        break missingId;
      }

      id = R.id.imageview_dialog_registered_background;
      ImageView imageviewDialogRegisteredBackground = ViewBindings.findChildViewById(rootView, id);
      if (imageviewDialogRegisteredBackground == null) {
        break missingId;
      }

      // The dialog layouts and the header are bound like any other view; bind does not change
      // their visibility or content.
      id = R.id.layout_dialog_confirm;
      RelativeLayout layoutDialogConfirm = ViewBindings.findChildViewById(rootView, id);
      if (layoutDialogConfirm == null) {
        break missingId;
      }

      id = R.id.layout_dialog_password;
      RelativeLayout layoutDialogPassword = ViewBindings.findChildViewById(rootView, id);
      if (layoutDialogPassword == null) {
        break missingId;
      }

      id = R.id.layout_dialog_register;
      RelativeLayout layoutDialogRegister = ViewBindings.findChildViewById(rootView, id);
      if (layoutDialogRegister == null) {
        break missingId;
      }

      id = R.id.layout_dialog_registered;
      RelativeLayout layoutDialogRegistered = ViewBindings.findChildViewById(rootView, id);
      if (layoutDialogRegistered == null) {
        break missingId;
      }

      id = R.id.layout_header;
      RelativeLayout layoutHeader = ViewBindings.findChildViewById(rootView, id);
      if (layoutHeader == null) {
        break missingId;
      }

      // Only the ListView reference is captured here, and no adapter or listener is attached, so
      // its contents depend on what the caller sets later.
      id = R.id.listview_employees;
      ListView listviewEmployees = ViewBindings.findChildViewById(rootView, id);
      if (listviewEmployees == null) {
        break missingId;
      }

      id = R.id.textview_confirm_message;
      TextView textviewConfirmMessage = ViewBindings.findChildViewById(rootView, id);
      if (textviewConfirmMessage == null) {
        break missingId;
      }

      id = R.id.textview_confirm_title;
      TextView textviewConfirmTitle = ViewBindings.findChildViewById(rootView, id);
      if (textviewConfirmTitle == null) {
        break missingId;
      }

      id = R.id.textview_employees_error;
      TextView textviewEmployeesError = ViewBindings.findChildViewById(rootView, id);
      if (textviewEmployeesError == null) {
        break missingId;
      }

      id = R.id.textview_name;
      TextView textviewName = ViewBindings.findChildViewById(rootView, id);
      if (textviewName == null) {
        break missingId;
      }

      id = R.id.textview_password;
      TextView textviewPassword = ViewBindings.findChildViewById(rootView, id);
      if (textviewPassword == null) {
        break missingId;
      }

      id = R.id.textview_password_error;
      TextView textviewPasswordError = ViewBindings.findChildViewById(rootView, id);
      if (textviewPasswordError == null) {
        break missingId;
      }

      id = R.id.textview_password_message;
      TextView textviewPasswordMessage = ViewBindings.findChildViewById(rootView, id);
      if (textviewPasswordMessage == null) {
        break missingId;
      }

      id = R.id.textview_password_title;
      TextView textviewPasswordTitle = ViewBindings.findChildViewById(rootView, id);
      if (textviewPasswordTitle == null) {
        break missingId;
      }

      id = R.id.textview_register;
      TextView textviewRegister = ViewBindings.findChildViewById(rootView, id);
      if (textviewRegister == null) {
        break missingId;
      }

      id = R.id.textview_register_error;
      TextView textviewRegisterError = ViewBindings.findChildViewById(rootView, id);
      if (textviewRegisterError == null) {
        break missingId;
      }

      id = R.id.textview_register_message;
      TextView textviewRegisterMessage = ViewBindings.findChildViewById(rootView, id);
      if (textviewRegisterMessage == null) {
        break missingId;
      }

      id = R.id.textview_register_state;
      TextView textviewRegisterState = ViewBindings.findChildViewById(rootView, id);
      if (textviewRegisterState == null) {
        break missingId;
      }

      id = R.id.textview_register_title;
      TextView textviewRegisterTitle = ViewBindings.findChildViewById(rootView, id);
      if (textviewRegisterTitle == null) {
        break missingId;
      }

      id = R.id.textview_registered_message;
      TextView textviewRegisteredMessage = ViewBindings.findChildViewById(rootView, id);
      if (textviewRegisteredMessage == null) {
        break missingId;
      }

      // This is the last lookup, so passing it means every constructor argument has a non-null
      // view.
      id = R.id.textview_registered_title;
      TextView textviewRegisteredTitle = ViewBindings.findChildViewById(rootView, id);
      if (textviewRegisteredTitle == null) {
        break missingId;
      }

      // Reached only when all lookups returned views, and the arguments must stay in the
      // constructor's parameter order. The root cast is the one check that a lookup does not
      // cover.
      return new ActivityCardListBinding((RelativeLayout) rootView, buttonAuth, buttonConfirmNo,
          buttonConfirmYes, buttonPasswordClose, buttonRegister, buttonRegisterClose,
          buttonRegisteredClose, buttonRegisteredOk, edittextPassword,
          imageviewDialogConfirmBackground, imageviewDialogPassowrdBackground,
          imageviewDialogRegisterBackground, imageviewDialogRegisteredBackground,
          layoutDialogConfirm, layoutDialogPassword, layoutDialogRegister, layoutDialogRegistered,
          layoutHeader, listviewEmployees, textviewConfirmMessage, textviewConfirmTitle,
          textviewEmployeesError, textviewName, textviewPassword, textviewPasswordError,
          textviewPasswordMessage, textviewPasswordTitle, textviewRegister, textviewRegisterError,
          textviewRegisterMessage, textviewRegisterState, textviewRegisterTitle,
          textviewRegisteredMessage, textviewRegisteredTitle);
    }
    // getResourceName gives the full resource name, so a missing button_auth is reported as
    // "com.valravik.arrow_puncher:id/button_auth".
    String missingId = rootView.getResources().getResourceName(id);
    // Missing views are reported by throwing instead of returning null, so neither inflate nor
    // bind ever hands out a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
