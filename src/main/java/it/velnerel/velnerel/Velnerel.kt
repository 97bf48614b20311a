/*
 * The application class that holds process-wide state and starts Firebase, analytics and Sentry
 * when the process launches. The init block stores the object in the static instance field, so
 * other code can reach it through Velnerel.instance. onCreate initializes Firebase first, then
 * starts two lookups that finish later: appInstanceId and advertisingId stay null until those
 * lookups succeed.
 */
package it.velnerel.velnerel

import android.content.SharedPreferences
import android.os.StrictMode

import androidx.multidex.MultiDexApplication

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus
import com.google.firebase.analytics.FirebaseAnalytics.ConsentType
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

import it.velnerel.velnerel.Extensions.VelnerelSentryExtension

import java.util.Arrays

import org.json.JSONArray

import unnamed.VelnerelAnalytics

class Velnerel : MultiDexApplication() {

    init {
        // This runs in the constructor, before onCreate, so instance exists before the lateinit
        // fields below are set.
        instance = this
    }
    var fbPermission : MutableList<String> = arrayListOf();

    var advertisingId: String? = null
     var appInstanceId: String? = null
    var FCMToken: String? = null;
    var daBloccare: JSONArray? = null;
    var currentsession = "";
    var isInfoLogEnabled = false
    lateinit var globalShared :SharedPreferences;
    lateinit var sentry: VelnerelSentryExtension;
    var velnerelAnalytics = VelnerelAnalytics();
    var BANNER_AD_FOOTER_UNIT_ID = ""
    var SPLASH_AD_UNIT_ID = ""
    var INTERSTITIAL_AD_UNIT_ID = ""

    var lang : String = "";
    var sampleRate : Double? = 1.0;
    var PUSH_RECEIVE_INTENT = "FCMIntent"
    var openedUrl: String = ""

    companion object {
        lateinit var instance: Velnerel
        /**
         * Reading instance before it is assigned throws, so callers can check this first.
         */
        val isInstInit: Boolean
            get() = ::instance.isInitialized
    }

    lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate() {
        super.onCreate()
        // This must come before the Firebase.analytics calls below, which need an initialized
        // default app.
        FirebaseApp.initializeApp(this)

        // Arrays.asList returns a fixed-size list, so adding to or removing from fbPermission
        // afterwards throws.
        fbPermission = Arrays.asList("email", "public_profile", "user_birthday", "user_gender", "user_location");

        // A builder with no detections enabled installs a VM policy that reports nothing.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build());

        velnerelAnalytics.init(applicationContext);
        velnerelAnalytics.traceStartup()
        sentry = VelnerelSentryExtension(applicationContext);
        sentry.initSentry( );
        firebaseAnalytics = Firebase.analytics
        // The callback runs after onCreate returns, and a failed task leaves appInstanceId null.
        firebaseAnalytics.appInstanceId.addOnCompleteListener { task ->
            if (task.isSuccessful) {

                this.appInstanceId = task.result;
            }
        }
        // All four consent types are granted on every launch.
        Firebase.analytics.setConsent(
            mapOf(
                ConsentType.ANALYTICS_STORAGE to ConsentStatus.GRANTED,
                ConsentType.AD_STORAGE to ConsentStatus.GRANTED,
                ConsentType.AD_USER_DATA to ConsentStatus.GRANTED,
                ConsentType.AD_PERSONALIZATION to ConsentStatus.GRANTED
            )
        )

        // The advertising ID lookup blocks, so it runs off the main thread
        Thread(Runnable {
            try {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.applicationContext)
               this.advertisingId = adInfo.getId()

            } catch (e: Exception) {
                // Any failure, such as Play services being unavailable, leaves the ID null.
                this.advertisingId = null

            }

        }).start()

    }
}
