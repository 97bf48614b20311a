/*
 * Ad listener that only reports load-failure messages to the app's Sentry client.
 */
package it.velnerel.velnerel

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

class SentryAdListener : AdListener() {

    override fun onAdFailedToLoad(adError: LoadAdError) {
        Velnerel.instance.sentry.captureMessage(adError.message)
    }
}
