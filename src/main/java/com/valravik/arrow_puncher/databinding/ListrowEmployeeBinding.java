/*
 * Gives typed access to the views of the listrow_employee layout: a register image button and two
 * text views. Inflation and binding both end in bind. Bind checks the three child ids in order and
 * only then builds the binding around the RelativeLayout root.
 */
package com.valravik.arrow_puncher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valravik.arrow_puncher.R;

/**
 * 社員リストの行レイアウトのViewBinding
 */
public final class ListrowEmployeeBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final ImageButton buttonRegister;

    @NonNull
    public final TextView textviewName;

    @NonNull
    public final TextView textviewRegisterState;

    private ListrowEmployeeBinding(@NonNull RelativeLayout rootView,
            @NonNull ImageButton buttonRegister, @NonNull TextView textviewName,
            @NonNull TextView textviewRegisterState) {
        this.rootView = rootView;
        this.buttonRegister = buttonRegister;
        this.textviewName = textviewName;
        this.textviewRegisterState = textviewRegisterState;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ListrowEmployeeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ListrowEmployeeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater does not attach, so root is the row's own view rather than parent.
        // Attaching is done by addView only when asked, which needs a non-null parent.
        View root = inflater.inflate(R.layout.listrow_employee, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ListrowEmployeeBinding bind(@NonNull View rootView) {
        // Looks up each required child view; the id of the first missing one is reported.
        int id;
        // The statements after this block can be reached only through a break, that is, when a
        // lookup returned null.
        missingId: {
            id = R.id.button_register;
            ImageButton buttonRegister = ViewBindings.findChildViewById(rootView, id);
            if (buttonRegister == null) {
                break missingId;
            }

            id = R.id.textview_name;
            TextView textviewName = ViewBindings.findChildViewById(rootView, id);
            if (textviewName == null) {
                break missingId;
            }

            id = R.id.textview_register_state;
            TextView textviewRegisterState = ViewBindings.findChildViewById(rootView, id);
            if (textviewRegisterState == null) {
                break missingId;
            }

            // The cast needs the passed view to be a RelativeLayout; binding any other root type
            // fails here with ClassCastException.
            return new ListrowEmployeeBinding((RelativeLayout) rootView, buttonRegister,
                    textviewName, textviewRegisterState);
        }
        // If button_register is present but textview_name is absent, id equals R.id.textview_name
        // here, so that name appears in the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
