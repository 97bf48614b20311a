/*
 * Timer task that posts a UrlLoadRunnable to the UI thread only when no load has started yet.
 */
package it.velnerel.velnerel

import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean

class LoadTimeoutTask(
    private val loadLaunched: AtomicBoolean,
    private val mainWebView: MainWebView
) : TimerTask() {

    override fun run() {
        if (!loadLaunched.get()) {
            mainWebView.runOnUiThread(UrlLoadRunnable(mainWebView))
        }
    }
}
