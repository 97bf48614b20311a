/*
 * Lets JavaScript in a WebView call into the app through @JavascriptInterface methods: opening the
 * store and notification settings, reading version, language, installer and advertising id,
 * storing a login cookie value, asking for an in-app review, and forwarding analytics payloads.
 * The constructor keeps the given Context, and most methods dereference it with !!. Session,
 * cookie and analytics calls go through the shared Velnerel.instance singleton. launchInterstitial
 * only posts a MessageEvent on the default EventBus, so showing the ad is left to the subscriber
 * that receives it. The page may call these methods in any order once the object exists.
 */
package it.velnerel.velnerel.Interfaces

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.webkit.JavascriptInterface

import androidx.core.app.NotificationManagerCompat

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.play.core.review.ReviewManagerFactory

import it.velnerel.velnerel.Velnerel
import it.velnerel.velnerel.EventsCatchers.MessageEvent

import java.io.IOException
import java.util.Locale

import org.greenrobot.eventbus.EventBus

class VelnerelBridgeInterface(_context: Context) {
    private var context: Context? = null
    private var sharedPref: SharedPreferences? = null

    init {
        context = _context

        // The preferences file is opened once, with MODE_PRIVATE, so it is readable only by this
        // app.
        sharedPref = context!!.getSharedPreferences(
            "BridgePreferences", Context.MODE_PRIVATE
        )
    }

    @JavascriptInterface
    fun openStorePage() {
        // The market: URI opens the store app directly; when no activity can handle it,
        // ActivityNotFoundException switches to the web listing of the same package.
        try {
            val uri = Uri.parse("market://details?id=it.velnerel.velnerel")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            context!!.startActivity(intent)
        } catch(anfe: ActivityNotFoundException) {
            val uri = Uri.parse("https://play.google.com/store/apps/details?id=it.velnerel.velnerel")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            context!!.startActivity(intent)
        }

    }

    @JavascriptInterface
    fun getVersion(): String {
        try {
            // A null versionName maps to "", and so does any lookup failure, so the page always
            // gets a string.
            return context!!.packageManager.getPackageInfo(context!!.packageName, 0).versionName ?: ""
        } catch(e: Exception) {
            e.printStackTrace()
            return ""
        }
    }

    @JavascriptInterface
    fun getDeviceLang(): String {
        val deviceLang: String = Locale.getDefault().getLanguage()
        return  deviceLang
    }

    @JavascriptInterface
    fun getStoreInfo(): String {
        try {
            // Returns the installer package name that PackageManager reports, or "" when none is
            // recorded or the lookup throws.
            val packageManager = context?.packageManager
            if(packageManager != null) {
                val applicationInfo = packageManager.getApplicationInfo(context!!.packageName, 0)
                val installerPackageName = packageManager.getInstallerPackageName(applicationInfo.packageName)
                if (installerPackageName != null) return installerPackageName
            }
        } catch(e: Exception) {
            e.printStackTrace()
        }

        return ""
    }

    @JavascriptInterface
    fun setSessionInfo(id: String) {
        // The id is stored on the singleton first and initUser is called after it.
        Velnerel.instance.currentsession = id;
        Velnerel.instance.sentry.initUser();
    }

    @JavascriptInterface
    fun getADVid(): String {
        // Any of the three checked failures is printed and leaves adInfo null.
        var adInfo: AdvertisingIdClient.Info? = null
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context!!)
        } catch (e: GooglePlayServicesNotAvailableException) {
            e.printStackTrace()
        } catch (e: GooglePlayServicesRepairableException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // A null adInfo makes !! throw NullPointerException, which becomes "N/A"; otherwise the id
        // is turned into text by the template, so a null id would arrive as "null".
        try {
            return "${adInfo!!.getId()}"
        } catch(e: NullPointerException) {
            e.printStackTrace()
            return "N/A"
        }
    }

    @JavascriptInterface
    fun openGoogleReviewPopup() {
        try {
            val manager = ReviewManagerFactory.create(context!!)
            // requestReviewFlow is asynchronous, and the listener launches the flow only after a
            // successful request; the cast requires the constructor's Context to be an Activity.
            val request = manager.requestReviewFlow()

            request.addOnCompleteListener { request ->
                if (request.isSuccessful()) {
                    val reviewInfo = request.result

                    manager.launchReviewFlow(context as Activity, reviewInfo)
                }

            }
        } catch (e: Exception) {

        }
    }

    @JavascriptInterface
    fun setCookieLogin(cookieLogin: String) {
        // An empty string or the literal "false" leaves the stored cookie unchanged; commit writes
        // to globalShared synchronously.
        if (cookieLogin != "" && cookieLogin != "false") {
            val editor: SharedPreferences.Editor = Velnerel.instance.globalShared.edit()
            editor.putString("cookieLogin", cookieLogin)
            editor.commit()
        }
    }

    @JavascriptInterface
    fun launchInterstitial() {
        EventBus.getDefault().post(
                MessageEvent
                ("openInterstitial", false, "")
                )
    }

    @JavascriptInterface
    fun pushEnabled(): Boolean {
        return NotificationManagerCompat.from(context!!).areNotificationsEnabled()
    }

    @JavascriptInterface
    fun sendUserToNotificationSettings() {
        // Opens this app's notification settings screen, using the action string and the package
        // extra.
        val i = Intent("android.settings.APP_NOTIFICATION_SETTINGS")
            .putExtra("android.provider.extra.APP_PACKAGE", context!!.packageName)

        context!!.startActivity(i)
    }

    @JavascriptInterface
    fun velnerelAnalytics(gaTrackParams: String, fbTrackParams: String) {
        // The page passes the string "false" to skip a tracker, so either call can be skipped on
        // its own; other values are handed on as JSON text.
        if (gaTrackParams != "false") Velnerel.instance.velnerelAnalytics.trackGA(gaTrackParams)
        if (fbTrackParams != "false") Velnerel.instance.velnerelAnalytics.trackFB(fbTrackParams)
    }

    @JavascriptInterface
    fun bridgeEvent(functionName: String, data: String) {
        // data is forwarded as the app-open payload unless it is "false"; functionName does not
        // affect the result.
        if (data != "false") Velnerel.instance.velnerelAnalytics.trackGAAppOpen(data)
    }

    @JavascriptInterface
    fun getFirebaseAppInstanceId(): String? {
        return Velnerel.instance.appInstanceId;
    }

    @JavascriptInterface
    fun getGoogleAdvertisingId(): String? {
        return Velnerel.instance.advertisingId;
    }

    @JavascriptInterface
    fun getDeviceStatus(jsonString: String): String {
        // Returns "" whatever jsonString holds.
        return ""
    }

    @JavascriptInterface
    fun getPWData(): String {
        return "{}"
    }
}
