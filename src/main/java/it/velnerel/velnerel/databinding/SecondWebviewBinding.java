/*
 * Gives typed access to a screen whose root is a LinearLayout holding a FrameLayout, an appcompat
 * Toolbar, a ProgressBar and a WebView. inflate builds the tree from layout second_webview and
 * passes it to bind. bind looks up the four children in field order and throws on the first miss,
 * so a binding is never partly built.
 */
package it.velnerel.velnerel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.velnerel.velnerel.R;

public final class SecondWebviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout framlytt;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final ProgressBar toolbarprogress;

  @NonNull
  public final WebView xwalkWebView;

  /**
   * Private, so instances come only from bind, which has already checked that each argument was
   * found.
   */
  private SecondWebviewBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout framlytt,
      @NonNull Toolbar toolbar, @NonNull ProgressBar toolbarprogress,
      @NonNull WebView xwalkWebView) {
    this.rootView = rootView;
    this.framlytt = framlytt;
    this.toolbar = toolbar;
    this.toolbarprogress = toolbarprogress;
    this.xwalkWebView = xwalkWebView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SecondWebviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SecondWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the root's layout parameters. Attaching waits for the next step and
    // needs a non-null parent there.
    View root = inflater.inflate(R.layout.second_webview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SecondWebviewBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      // id tracks the lookup under way. If framlytt and toolbar are found but toolbarprogress is
      // not, the break leaves id at R.id.toolbarprogress and the error names that view.
      id = R.id.framlytt;
      FrameLayout framlytt = ViewBindings.findChildViewById(rootView, id);
      if (framlytt == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // The assignment target fixes the generic type returned by findChildViewById, so a view with
      // this ID that is not a Toolbar throws ClassCastException here.
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbarprogress;
      ProgressBar toolbarprogress = ViewBindings.findChildViewById(rootView, id);
      if (toolbarprogress == null) {
        break missingId;
      }

      id = R.id.xwalkWebView;
      WebView xwalkWebView = ViewBindings.findChildViewById(rootView, id);
      if (xwalkWebView == null) {
        break missingId;
      }

      return new SecondWebviewBinding((LinearLayout) rootView, framlytt, toolbar, toolbarprogress,
          xwalkWebView);
    }
    // getResourceName gives the package-qualified form, so the message ends with something like
    // package:id/xwalkWebView, not a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
