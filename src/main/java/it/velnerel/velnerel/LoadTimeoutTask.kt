package it.velnerel.velnerel

import java.util.TimerTask
import kotlin.jvm.internal.Ref

class LoadTimeoutTask(
    private val loadLaunched: Ref.BooleanRef,
    private val mainWebView: MainWebView
) : TimerTask() {

    /**
     * Runs on the timer thread and posts the load to the UI thread only if loadLaunched is still
     * false.
     */
    override fun run() {
        if (!loadLaunched.element) {
            mainWebView.runOnUiThread(UrlLoadRunnable(mainWebView))
        }
    }
}
