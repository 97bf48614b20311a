/*
 * Wraps a view tree whose root is a FrameLayout holding a WebView and gives typed access to both.
 * inflate builds the tree from layout activity_fbweb_view and passes it to bind. bind finds the
 * WebView and casts the root. A caller that already has the inflated tree can call bind directly.
 */
package it.velnerel.velnerel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.velnerel.velnerel.R;

public final class ActivityFbwebViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final WebView webview;

  @NonNull
  public final FrameLayout webviewFrame;

  private ActivityFbwebViewBinding(@NonNull FrameLayout rootView, @NonNull WebView webview,
      @NonNull FrameLayout webviewFrame) {
    this.rootView = rootView;
    this.webview = webview;
    this.webviewFrame = webviewFrame;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFbwebViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFbwebViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while forcing attach to false lets the parent shape the root's layout
    // parameters without adding it. Attaching happens in the next step, which needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_fbweb_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFbwebViewBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      id = R.id.webview;
      WebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      // The frame is the root itself rather than a looked-up child, so webviewFrame and getRoot
      // return the same object, and a root that is not a FrameLayout fails here with
      // ClassCastException.
      FrameLayout webviewFrame = (FrameLayout) rootView;

      return new ActivityFbwebViewBinding((FrameLayout) rootView, webview, webviewFrame);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
