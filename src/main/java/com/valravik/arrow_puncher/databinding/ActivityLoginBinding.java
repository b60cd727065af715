/*
 * Binds the activity_login layout. Inflate builds the layout and passes its root to bind, which
 * looks up the form, action row, start button, checkboxes, input fields and labels by id and keeps
 * them as final fields. An instance is built only when every lookup finds its view; otherwise bind
 * throws a NullPointerException naming the first missing id, so a returned binding never has null
 * fields. The root must be a ConstraintLayout, and getRoot returns that same instance.
 */
package com.valravik.arrow_puncher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valravik.arrow_puncher.R;

/**
 * Holds no state besides the view references set once in the private constructor, so each instance
 * belongs to one inflated tree.
 */
public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Field names mirror the layout ids exactly, including the leading capital here and in
   * FormLayout, because they are looked up as R.id.ActionsLayout and R.id.FormLayout.
   */
  @NonNull
  public final LinearLayout ActionsLayout;

  /**
   * This ConstraintLayout is found by searching below the root, so it is a separate object from
   * rootView even though both have the same class.
   */
  @NonNull
  public final ConstraintLayout FormLayout;

  @NonNull
  public final Button buttonStart;

  @NonNull
  public final CheckBox checkboxIdMessage;

  @NonNull
  public final CheckBox checkboxPasswordMessage;

  @NonNull
  public final EditText editTextBranchID;

  @NonNull
  public final EditText editTextCompanyID;

  @NonNull
  public final EditText editTextMail;

  @NonNull
  public final EditText editTextPass;

  @NonNull
  public final TextView textBranchID;

  @NonNull
  public final TextView textCompanyID;

  @NonNull
  public final TextView textMail;

  @NonNull
  public final TextView textMessage;

  @NonNull
  public final TextView textPass;

  /**
   * Private, so only bind creates instances. Arguments arrive in lookup order, and several share a
   * type, such as the four EditText parameters, so an order mistake still compiles.
   */
  private ActivityLoginBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout ActionsLayout, @NonNull ConstraintLayout FormLayout,
      @NonNull Button buttonStart, @NonNull CheckBox checkboxIdMessage,
      @NonNull CheckBox checkboxPasswordMessage, @NonNull EditText editTextBranchID,
      @NonNull EditText editTextCompanyID, @NonNull EditText editTextMail,
      @NonNull EditText editTextPass, @NonNull TextView textBranchID,
      @NonNull TextView textCompanyID, @NonNull TextView textMail, @NonNull TextView textMessage,
      @NonNull TextView textPass) {
    this.rootView = rootView;
    this.ActionsLayout = ActionsLayout;
    this.FormLayout = FormLayout;
    this.buttonStart = buttonStart;
    this.checkboxIdMessage = checkboxIdMessage;
    this.checkboxPasswordMessage = checkboxPasswordMessage;
    this.editTextBranchID = editTextBranchID;
    this.editTextCompanyID = editTextCompanyID;
    this.editTextMail = editTextMail;
    this.editTextPass = editTextPass;
    this.textBranchID = textBranchID;
    this.textCompanyID = textCompanyID;
    this.textMail = textMail;
    this.textMessage = textMessage;
    this.textPass = textPass;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates without attaching, so the returned root is the layout's own ConstraintLayout
    // and not parent. Attaching happens on the next line and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // A break exits to the throw with id set to the failed lookup. Lookups run in declaration
    // order, starting with ActionsLayout.
    missingId: {
      id = R.id.ActionsLayout;
      LinearLayout ActionsLayout = ViewBindings.findChildViewById(rootView, id);
      if (ActionsLayout == null) {
        break missingId;
      }

      id = R.id.FormLayout;
      ConstraintLayout FormLayout = ViewBindings.findChildViewById(rootView, id);
      if (FormLayout == null) {
        break missingId;
      }

      id = R.id.button_start;
      Button buttonStart = ViewBindings.findChildViewById(rootView, id);
      if (buttonStart == null) {
        break missingId;
      }

      id = R.id.checkbox_id_message;
      CheckBox checkboxIdMessage = ViewBindings.findChildViewById(rootView, id);
      if (checkboxIdMessage == null) {
        break missingId;
      }

      id = R.id.checkbox_password_message;
      CheckBox checkboxPasswordMessage = ViewBindings.findChildViewById(rootView, id);
      if (checkboxPasswordMessage == null) {
        break missingId;
      }

      // Resource ids here mix cases, such as editText_branch_ID, and must match the layout file
      // exactly for the lookup to find the view.
      id = R.id.editText_branch_ID;
      EditText editTextBranchID = ViewBindings.findChildViewById(rootView, id);
      if (editTextBranchID == null) {
        break missingId;
      }

      id = R.id.editText_company_ID;
      EditText editTextCompanyID = ViewBindings.findChildViewById(rootView, id);
      if (editTextCompanyID == null) {
        break missingId;
      }

      id = R.id.editText_mail;
      EditText editTextMail = ViewBindings.findChildViewById(rootView, id);
      if (editTextMail == null) {
        break missingId;
      }

      id = R.id.editText_pass;
      EditText editTextPass = ViewBindings.findChildViewById(rootView, id);
      if (editTextPass == null) {
        break missingId;
      }

      id = R.id.text_branch_ID;
      TextView textBranchID = ViewBindings.findChildViewById(rootView, id);
      if (textBranchID == null) {
        break missingId;
      }

      id = R.id.text_company_ID;
      TextView textCompanyID = ViewBindings.findChildViewById(rootView, id);
      if (textCompanyID == null) {
        break missingId;
      }

      id = R.id.text_mail;
      TextView textMail = ViewBindings.findChildViewById(rootView, id);
      if (textMail == null) {
        break missingId;
      }

      id = R.id.text_message;
      TextView textMessage = ViewBindings.findChildViewById(rootView, id);
      if (textMessage == null) {
        break missingId;
      }

      id = R.id.text_pass;
      TextView textPass = ViewBindings.findChildViewById(rootView, id);
      if (textPass == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if bind is given a root that is not a
      // ConstraintLayout, even when all children were found.
      return new ActivityLoginBinding((ConstraintLayout) rootView, ActionsLayout, FormLayout,
          buttonStart, checkboxIdMessage, checkboxPasswordMessage, editTextBranchID,
          editTextCompanyID, editTextMail, editTextPass, textBranchID, textCompanyID, textMail,
          textMessage, textPass);
    }
    // The message names the first missing id in lookup order, e.g.
    // "com.valravik.arrow_puncher:id/text_pass" when only text_pass is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means inflate and bind never return a binding with a missing view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
