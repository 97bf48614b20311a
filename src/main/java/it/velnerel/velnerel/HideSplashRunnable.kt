/*
 * Hides the activity's splash view, which must already be non-null.
 */
package it.velnerel.velnerel

import android.view.View

class HideSplashRunnable(private val mainWebView: MainWebView) : Runnable {

    override fun run() {
        mainWebView.splashScreen!!.visibility = View.GONE
    }
}
