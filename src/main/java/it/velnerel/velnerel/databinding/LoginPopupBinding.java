/*
 * Gives typed access to a popup whose root is a RelativeLayout holding a Button and a WebView.
 * inflate builds the tree from layout login_popup and hands it to bind. bind finds log_back and
 * then log_webview, and throws on the first one absent, so it never returns a binding with an
 * empty field.
 */
package it.velnerel.velnerel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.velnerel.velnerel.R;

public final class LoginPopupBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button logBack;

  @NonNull
  public final WebView logWebview;

  private LoginPopupBinding(@NonNull RelativeLayout rootView, @NonNull Button logBack,
      @NonNull WebView logWebview) {
    this.rootView = rootView;
    this.logBack = logBack;
    this.logWebview = logWebview;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginPopupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent only supplies layout parameters here. Attaching is done below, so a null parent with
    // attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.login_popup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginPopupBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      // If log_back is present but log_webview is not, id has moved on to R.id.log_webview by the
      // time of the break, and that is the name reported.
      id = R.id.log_back;
      Button logBack = ViewBindings.findChildViewById(rootView, id);
      if (logBack == null) {
        break missingId;
      }

      id = R.id.log_webview;
      WebView logWebview = ViewBindings.findChildViewById(rootView, id);
      if (logWebview == null) {
        break missingId;
      }

      // The RelativeLayout cast is the last check, so a root of another type yields
      // ClassCastException rather than the missing-view message.
      return new LoginPopupBinding((RelativeLayout) rootView, logBack, logWebview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
