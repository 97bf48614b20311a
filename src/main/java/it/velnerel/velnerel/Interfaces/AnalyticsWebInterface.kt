package it.velnerel.velnerel.Interfaces

import android.content.Context
import android.os.Bundle
import android.webkit.JavascriptInterface

import it.velnerel.velnerel.Velnerel

import org.json.JSONObject

/**
 * The page's analytics calls, reaching Firebase Analytics through the application's instance.
 * Malformed JSON parameters throw JSONException to the page.
 */
class AnalyticsWebInterface(private val context: Context) {

    companion object {
        const val TAG = "AnalyticsWebInterface"
    }

    @JavascriptInterface
    fun logEvent(name: String, jsonParams: String) {
        (context.applicationContext as Velnerel).firebaseAnalytics.logEvent(name, bundleFromJson(jsonParams))
    }

    @JavascriptInterface
    fun setUserProperty(name: String, value: String) {
        (context.applicationContext as Velnerel).firebaseAnalytics.setUserProperty(name, value)
    }

    // Firebase takes text, whole numbers as long and decimals as double; anything else goes as text.
    private fun bundleFromJson(json: String): Bundle {
        val bundle = Bundle()
        val params = JSONObject(json)
        for (key in params.keys()) {
            when (val value = params.get(key)) {
                is Int -> bundle.putLong(key, value.toLong())
                is Long -> bundle.putLong(key, value)
                is Double -> bundle.putDouble(key, value)
                else -> bundle.putString(key, value.toString())
            }
        }
        return bundle
    }
}
