/*
 * Drives the page-facing bridge that a freshly launched MainWebView exposes, taken from its
 * WebView's shadow, and checks what each call returns, stores, starts or sends to Firebase. The
 * activity is launched in the field initialisers, so each test gets its own, and Host.close() ends
 * it afterwards.
 */
package it.velnerel.velnerel

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.webkit.WebView
import com.google.firebase.analytics.FirebaseAnalytics
import it.velnerel.velnerel.Interfaces.VelnerelBridgeInterface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Locale

/** The page's calls to velnerelBridgeManager, the interface MainWebView registers on its WebView. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    @After
    fun close() = Host.close()

    private val activity = Host.launch().get()
    private val bridge = shadowOf(activity.requireViewById<WebView>(R.id.xwalkWebView)).getJavascriptInterface("velnerelBridgeManager") as VelnerelBridgeInterface

    @Test
    fun theStorePageOpensInTheStoreOrElseOnTheWeb() {
        bridge.openStorePage()
        assertEquals(Uri.parse("market://details?id=it.velnerel.velnerel"), shadowOf(Host.app).nextStartedActivity.data)
        // no store app, only a browser
        val browser = ComponentName("org.browser", "org.browser.Main")
        shadowOf(Host.app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(Host.app.packageManager).addIntentFilterForActivity(browser,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        // From here an intent no activity can handle makes startActivity fail, so the bridge falls
        // back to the https store page that the browser registered above can open.
        shadowOf(Host.app).checkActivities(true)
        bridge.openStorePage()
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=it.velnerel.velnerel"), shadowOf(Host.app).nextStartedActivity.data)
    }

    @Test
    fun whatThePageAsksOfTheDevice() {
        assertEquals("4.1.1", bridge.getVersion())
        assertEquals(Locale.getDefault().language, bridge.getDeviceLang())
        // With no installer recorded the store info is the empty string; once set, it is the
        // installer's package name.
        assertEquals("", bridge.getStoreInfo())
        @Suppress("DEPRECATION") Host.app.packageManager.setInstallerPackageName(Host.app.packageName, "com.android.vending")
        assertEquals("com.android.vending", bridge.getStoreInfo())
        var advertisingId: String? = null
        // getADVid is run off the main thread, waiting at most 10 seconds; in this environment it
        // answers "N/A".
        Thread { advertisingId = bridge.getADVid() }.apply { start(); join(10000) } // the page's calls come on the bridge's thread
        assertEquals("N/A", advertisingId)
        // pushEnabled follows the notification manager's setting, turned off below.
        assertTrue(bridge.pushEnabled())
        shadowOf(Host.app.getSystemService(android.app.NotificationManager::class.java)).setNotificationsEnabled(false)
        assertFalse(bridge.pushEnabled())
        // Both are fixed answers in this setup: an empty device status and an empty JSON object.
        assertEquals("", bridge.getDeviceStatus("{}"))
        assertEquals("{}", bridge.getPWData())
    }

    @Test
    fun theIdsOnceKnown() {
        Host.app.appInstanceId = null
        Host.app.advertisingId = null
        // Unknown ids come back as null, not as empty strings.
        assertNull(bridge.getFirebaseAppInstanceId())
        assertNull(bridge.getGoogleAdvertisingId())
        Host.app.appInstanceId = "fa-1"
        Host.app.advertisingId = "ad-1"
        assertEquals("fa-1", bridge.getFirebaseAppInstanceId())
        assertEquals("ad-1", bridge.getGoogleAdvertisingId())
    }

    @Test
    fun theLoginCookieKeepsItsValueForEmptyOrFalse() {
        // Only the first call stores anything: "" and "false" leave "c1" in place.
        bridge.setCookieLogin("c1")
        bridge.setCookieLogin("")
        bridge.setCookieLogin("false")
        assertEquals("c1", Host.app.globalShared.getString("cookieLogin", null))
    }

    @Test
    fun notificationSettingsOpenForThisApp() {
        bridge.sendUserToNotificationSettings()
        val settings = shadowOf(Host.app).nextStartedActivity
        // The settings intent names the app's own package in the extra the system settings screen
        // reads.
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.action)
        assertEquals(Host.app.packageName, settings.getStringExtra("android.provider.extra.APP_PACKAGE"))
    }

    @Test
    fun analyticsCallsSkipWhatIsFalse() {
        val firebase = Mockito.mock(FirebaseAnalytics::class.java)
        Host.app.firebaseAnalytics = firebase
        // "false" in place of the JSON argument makes both calls do nothing.
        bridge.velnerelAnalytics("false", "false")
        bridge.bridgeEvent("appOpen", "false")
        Mockito.verifyNoInteractions(firebase)
        bridge.bridgeEvent("appOpen", """{"target":"open"}""")
        bridge.velnerelAnalytics("""{"target":"t"}""", "false")
        // bridgeEvent("appOpen") logs app_open; velnerelAnalytics with a target logs screen_view
        // and then the target event, and only each call's first argument is compared.
        assertEquals(listOf("app_open", "screen_view", "t"),
            Mockito.mockingDetails(firebase).invocations.map { it.arguments[0] })
    }
}
