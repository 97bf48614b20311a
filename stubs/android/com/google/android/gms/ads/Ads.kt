// Stand-in for Google Mobile Ads (com.google.android.gms.ads): the served play-services-ads lacks the
// API the app calls. A plain ad service with no network: a load with a unit id succeeds and shows a
// placeholder "Ad"; a load with an empty unit id, or on a device without a network, fails with a
// LoadAdError. Callbacks come later on the main thread, as the real SDK's do.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

class AdSize private constructor(val width: Int, val height: Int) {
    companion object {
        @JvmField val BANNER = AdSize(320, 50)
        @JvmField val MEDIUM_RECTANGLE = AdSize(300, 250)
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class LoadAdError(val code: Int, val message: String)

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

open class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
}

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: () -> Unit) {
        Handler(Looper.getMainLooper()).post { listener() }
    }

    /** The placeholder ads play no sound. */
    @JvmStatic
    fun setAppMuted(muted: Boolean) {}

    /** Answers a request for [adUnitId] on the main thread: null for a served ad, else the error. */
    internal fun request(context: Context, adUnitId: String, answer: (LoadAdError?) -> Unit) {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val error = when {
            adUnitId.isEmpty() -> LoadAdError(1, "Invalid request: missing ad unit id")
            connectivity.activeNetwork == null -> LoadAdError(2, "Network error")
            else -> null
        }
        Handler(Looper.getMainLooper()).post { answer(error) }
    }
}

class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String = ""
    var adListener: AdListener = AdListener()
    private var adSize: AdSize? = null

    fun setAdSize(size: AdSize) {
        adSize = size
    }

    fun loadAd(request: AdRequest) {
        MobileAds.request(context, adUnitId) { error ->
            if (error != null) {
                adListener.onAdFailedToLoad(error)
            } else {
                removeAllViews()
                val density = resources.displayMetrics.density
                addView(TextView(context).apply {
                    text = "Ad"
                    gravity = Gravity.CENTER
                    setTextColor(Color.BLACK)
                    setBackgroundColor(Color.rgb(255, 235, 59))
                }, LayoutParams((adSize!!.width * density).toInt(), (adSize!!.height * density).toInt()))
                adListener.onAdLoaded()
            }
        }
    }
}
