/*
 * Gives typed access to the views of the dialog_branch_selection layout. Callers either inflate
 * the layout through one of the inflate methods or pass an existing view to bind. Both paths end
 * in bind, which looks up five child views by id and builds the binding only when all of them are
 * found. The resulting instance never changes, and its public fields are read directly.
 */
package com.valravik.arrow_puncher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valravik.arrow_puncher.R;

/**
 * 支店選択ダイアログのViewBinding
 */
public final class DialogBranchSelectionBinding implements ViewBinding {
    /**
     * Root of the bound hierarchy, exposed only through getRoot.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout branchChoices;

    @NonNull
    public final Button cancelButton;

    @NonNull
    public final TextView employeeName;

    @NonNull
    public final TextView selectionMessage;

    @NonNull
    public final TextView selectionTitle;

    private DialogBranchSelectionBinding(@NonNull LinearLayout rootView,
            @NonNull LinearLayout branchChoices, @NonNull Button cancelButton,
            @NonNull TextView employeeName, @NonNull TextView selectionMessage,
            @NonNull TextView selectionTitle) {
        this.rootView = rootView;
        this.branchChoices = branchChoices;
        this.cancelButton = cancelButton;
        this.employeeName = employeeName;
        this.selectionMessage = selectionMessage;
        this.selectionTitle = selectionTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogBranchSelectionBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must be non-null, because the root is added to it after
     * inflation.
     */
    @NonNull
    public static DialogBranchSelectionBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false stops the inflater from attaching, so the call returns the layout's own
        // root rather than parent. Parent is still given so the root gets layout parameters from
        // it.
        View root = inflater.inflate(R.layout.dialog_branch_selection, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogBranchSelectionBinding bind(@NonNull View rootView) {
        // Looks up each required child view; the id of the first missing one is reported.
        int id;
        // Every failed lookup breaks out of this block and skips the return, so the code after it
        // runs only when a view was missing.
        missingId: {
            id = R.id.branch_choices;
            LinearLayout branchChoices = ViewBindings.findChildViewById(rootView, id);
            if (branchChoices == null) {
                break missingId;
            }

            id = R.id.cancel_button;
            Button cancelButton = ViewBindings.findChildViewById(rootView, id);
            if (cancelButton == null) {
                break missingId;
            }

            id = R.id.employee_name;
            TextView employeeName = ViewBindings.findChildViewById(rootView, id);
            if (employeeName == null) {
                break missingId;
            }

            id = R.id.selection_message;
            TextView selectionMessage = ViewBindings.findChildViewById(rootView, id);
            if (selectionMessage == null) {
                break missingId;
            }

            id = R.id.selection_title;
            TextView selectionTitle = ViewBindings.findChildViewById(rootView, id);
            if (selectionTitle == null) {
                break missingId;
            }

            // The cast requires the bound view to be a LinearLayout; any other root type fails
            // here with ClassCastException.
            return new DialogBranchSelectionBinding((LinearLayout) rootView, branchChoices,
                    cancelButton, employeeName, selectionMessage, selectionTitle);
        }
        // Here id still holds the last value assigned before the break. For example, if only
        // cancel_button is absent, the message names the cancel_button resource.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
