/*
 * Ad listener that reacts only to a failed load: it reports the error message through the app's
 * Sentry client and hides both the footer box and its border.
 */
package it.velnerel.velnerel

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

class FooterAdListener(
    private val footerBox: RelativeLayout,
    private val border: LinearLayout
) : AdListener() {

    override fun onAdFailedToLoad(adError: LoadAdError) {
        Velnerel.instance.sentry.captureMessage(adError.message)
        footerBox.visibility = View.GONE
        border.visibility = View.GONE
    }
}
