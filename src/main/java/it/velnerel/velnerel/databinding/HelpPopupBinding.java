/*
 * Gives typed access to a popup whose root is a LinearLayout holding a Button and a TextView.
 * inflate creates the tree from layout help_popup and passes it to bind. bind finds both children
 * in order and builds the binding only after both are found, so every public field is non-null on
 * return.
 */
package it.velnerel.velnerel.databinding;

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

import it.velnerel.velnerel.R;

public final class HelpPopupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final TextView htmlTextLabel;

  private HelpPopupBinding(@NonNull LinearLayout rootView, @NonNull Button cancelButton,
      @NonNull TextView htmlTextLabel) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.htmlTextLabel = htmlTextLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HelpPopupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HelpPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is passed only to shape the root's layout parameters. The root is added in the next
    // step, which requires a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.help_popup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HelpPopupBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      // id is reassigned before each lookup so that after a break it names the absent view. For
      // example, if cancelButton is found but htmlTextLabel isn't, the message carries
      // R.id.htmlTextLabel's resource name.
      id = R.id.cancelButton;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.htmlTextLabel;
      TextView htmlTextLabel = ViewBindings.findChildViewById(rootView, id);
      if (htmlTextLabel == null) {
        break missingId;
      }

      // The root is cast only after both lookups succeed, so a root that is not a LinearLayout
      // throws ClassCastException instead of the missing-view error.
      return new HelpPopupBinding((LinearLayout) rootView, cancelButton, htmlTextLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
