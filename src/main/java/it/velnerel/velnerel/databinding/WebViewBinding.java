/*
 * Gives typed access to a screen whose root is a RelativeLayout with nine required children: five
 * LinearLayouts, two RelativeLayouts, an ImageView and a WebView. inflate builds the tree from
 * layout web_view and passes it to bind. bind looks up each child in field order inside a labelled
 * block. It returns a binding only if all nine are present; otherwise it throws with the name of
 * the first one missing.
 */
package it.velnerel.velnerel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.velnerel.velnerel.R;

public final class WebViewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout border;

  @NonNull
  public final RelativeLayout footerBox;

  @NonNull
  public final LinearLayout lay1;

  @NonNull
  public final LinearLayout lay2;

  @NonNull
  public final LinearLayout lay3;

  @NonNull
  public final LinearLayout loadingLayer;

  @NonNull
  public final RelativeLayout splashScreen;

  @NonNull
  public final ImageView stelline;

  @NonNull
  public final WebView xwalkWebView;

  private WebViewBinding(@NonNull RelativeLayout rootView, @NonNull LinearLayout border,
      @NonNull RelativeLayout footerBox, @NonNull LinearLayout lay1, @NonNull LinearLayout lay2,
      @NonNull LinearLayout lay3, @NonNull LinearLayout loadingLayer,
      @NonNull RelativeLayout splashScreen, @NonNull ImageView stelline,
      @NonNull WebView xwalkWebView) {
    this.rootView = rootView;
    this.border = border;
    this.footerBox = footerBox;
    this.lay1 = lay1;
    this.lay2 = lay2;
    this.lay3 = lay3;
    this.loadingLayer = loadingLayer;
    this.splashScreen = splashScreen;
    this.stelline = stelline;
    this.xwalkWebView = xwalkWebView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WebViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WebViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Parent is used only for layout parameters. The root joins the parent in the next step, which
    // needs parent non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.web_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WebViewBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // A break skips the constructor call and lands on the throw after the block. That is the only
    // way out of the block other than the return.
    missingId: {
      id = R.id.border;
      // findChildViewById's result is cast to the assigned type at this line, so a view with this
      // ID of another class throws ClassCastException instead of breaking.
      LinearLayout border = ViewBindings.findChildViewById(rootView, id);
      if (border == null) {
        break missingId;
      }

      id = R.id.footerBox;
      RelativeLayout footerBox = ViewBindings.findChildViewById(rootView, id);
      if (footerBox == null) {
        break missingId;
      }

      id = R.id.lay1;
      LinearLayout lay1 = ViewBindings.findChildViewById(rootView, id);
      if (lay1 == null) {
        break missingId;
      }

      id = R.id.lay2;
      LinearLayout lay2 = ViewBindings.findChildViewById(rootView, id);
      if (lay2 == null) {
        break missingId;
      }

      id = R.id.lay3;
      LinearLayout lay3 = ViewBindings.findChildViewById(rootView, id);
      if (lay3 == null) {
        break missingId;
      }

      id = R.id.loadingLayer;
      LinearLayout loadingLayer = ViewBindings.findChildViewById(rootView, id);
      if (loadingLayer == null) {
        break missingId;
      }

      // If border through loadingLayer are found but splashScreen is not, id stays at
      // R.id.splashScreen. The later lookups never run, and that name is reported.
      id = R.id.splashScreen;
      RelativeLayout splashScreen = ViewBindings.findChildViewById(rootView, id);
      if (splashScreen == null) {
        break missingId;
      }

      id = R.id.stelline;
      ImageView stelline = ViewBindings.findChildViewById(rootView, id);
      if (stelline == null) {
        break missingId;
      }

      id = R.id.xwalkWebView;
      WebView xwalkWebView = ViewBindings.findChildViewById(rootView, id);
      if (xwalkWebView == null) {
        break missingId;
      }

      // The RelativeLayout cast runs last, so a root of another type fails with ClassCastException
      // only after all nine children are found.
      return new WebViewBinding((RelativeLayout) rootView, border, footerBox, lay1, lay2, lay3,
          loadingLayer, splashScreen, stelline, xwalkWebView);
    }
    // id still holds the ID whose lookup failed, so its resource name, not the number, goes into
    // the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
