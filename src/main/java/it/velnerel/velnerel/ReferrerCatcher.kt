/*
 * Broadcast receiver that reads a referrer from the incoming extras and re-sends it as a local
 * broadcast, using the ACTION_UPDATE action with a "referrer" extra.
 */
package it.velnerel.velnerel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

class ReferrerCatcher : BroadcastReceiver() {
    private var referrer = ""
    var ACTION_UPDATE = "it.velnerel.velnerel.update"

    override fun onReceive(context: Context?, intent: Intent?) {
        referrer = ""
        // The !! throws if a null intent is delivered.
        val extras = intent!!.extras
        if (extras != null) {
            try {
                if (extras.containsKey("referrer")) {
                    // The fallback applies only when the value under an existing key is null or
                    // not a string.
                    referrer = extras.getString("referrer", "https://www.velnerel.com")
                    val updateIntent = Intent(ACTION_UPDATE)
                    updateIntent.putExtra("referrer", referrer)
                    LocalBroadcastManager.getInstance(context!!).sendBroadcast(updateIntent)
                }
                // If both keys are present, two updates go out with market_referrer last, so a
                // listener that keeps the latest value ends up with it.
                if (extras.containsKey("market_referrer")) {
                    referrer = extras.getString("market_referrer", "https://www.velnerel.com")
                    val updateIntent = Intent(ACTION_UPDATE)
                    updateIntent.putExtra("referrer", referrer)
                    LocalBroadcastManager.getInstance(context!!).sendBroadcast(updateIntent)
                }
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }
    }
}
