/*
 * Binds the custom_actionbar layout, whose only required child is the AppCompatTextView with id
 * textview_custom_actionbar_title. Both inflate methods build the layout and pass its root to
 * bind. bind finds that child and casts the root to LinearLayout, or throws with the missing id.
 */
package com.valravik.arrow_puncher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valravik.arrow_puncher.R;

public final class CustomActionbarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatTextView textviewCustomActionbarTitle;

  private CustomActionbarBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatTextView textviewCustomActionbarTitle) {
    this.rootView = rootView;
    this.textviewCustomActionbarTitle = textviewCustomActionbarTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomActionbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomActionbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the returned view is the layout root; attaching is a separate
    // addView step.
    View root = inflater.inflate(R.layout.custom_actionbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomActionbarBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, reported after the block.
    int id;
    missingId: {
      id = R.id.textview_custom_actionbar_title;
      // The search covers the views beneath rootView but not rootView itself, so the title view
      // must sit below the LinearLayout root.
      AppCompatTextView textviewCustomActionbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (textviewCustomActionbarTitle == null) {
        break missingId;
      }

      // The root is cast only after the lookup succeeds. A root of another class throws
      // ClassCastException here.
      return new CustomActionbarBinding((LinearLayout) rootView, textviewCustomActionbarTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
