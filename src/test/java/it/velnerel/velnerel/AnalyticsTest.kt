/*
 * Checks, under Robolectric, what the app's analytics object and the page's AnalyticsWebInterface
 * hand on. Firebase is replaced by a Mockito mock held on the application, and received() flattens
 * the mock's recorded invocations into plain lists, so a whole call sequence is compared with one
 * assertEquals. The Facebook test instead boots the host and reads the SDK's hashed user data and
 * its debug log. Host.close() ends whatever a test launched.
 */
package it.velnerel.velnerel

import android.os.Bundle
import android.webkit.WebView
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import it.velnerel.velnerel.Interfaces.AnalyticsWebInterface
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.security.MessageDigest

/** What the page's analytics hand to Firebase (the instance the app holds) and to Facebook's SDK. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    @After
    fun close() = Host.close()

    /**
     * Field initialisers run in order for each new test instance, so the mock is on the
     * application before any test body calls analytics.
     */
    private val firebase = Mockito.mock(FirebaseAnalytics::class.java).also { Host.app.firebaseAnalytics = it }
    private val analytics = Host.app.velnerelAnalytics

    /** Each call Firebase received: its name and arguments, bundles as maps. */
    private fun received() = Mockito.mockingDetails(firebase).invocations.map { call ->
        listOf(call.method.name) + call.arguments.map { if (it is Bundle) it.asMap() else it }
    }

    /**
     * Bundle has no content equality, so nested bundle arrays such as ecommerce items are turned
     * into lists of maps to compare by value.
     */
    private fun Bundle.asMap(): Map<String, Any?> = keySet().associateWith { key ->
        when (val value = get(key)) {
            is Array<*> -> value.map { (it as Bundle).asMap() }
            else -> value
        }
    }

    @Test
    fun trackGALogsTheScreenThenTheTargetEventWithItsItems() {
        // The query is cut from the screen name: screen_view below expects this URL up to the '?'.
        Host.app.openedUrl = "https://www.webshop.example/it/p/1?app=true&x=1"
        analytics.trackGA("""{"target":"view_item","value":9.5,"gtm.uniqueEventId":3,"init":{"userId":"u1","tier":"gold"},
            "ecommerce":{"items":[{"item_id":"A1","item_category":"null","item_category2":"shoes","item_category3":"undefined","price":"12.5","quantity":2.7}]}}""")
        val page = "https://www.webshop.example/it/p/1"
        // The expected order is the screen view, then the init block (userId to setUserId, every
        // other key to a user property), then the target event. The item drops the fields valued
        // "null" and "undefined", price "12.5" becomes the number 12.5, quantity 2.7 becomes 2,
        // value 9.5 goes as the text "9.5", and gtm.uniqueEventId is left out.
        assertEquals(listOf(
            listOf("logEvent", "screen_view", mapOf("screen_name" to page, "screen_class" to page)),
            listOf("setUserId", "u1"),
            listOf("setUserProperty", "tier", "gold"),
            listOf("logEvent", "view_item", mapOf("target" to "view_item", "value" to "9.5",
                "items" to listOf(mapOf("item_id" to "A1", "item_category2" to "shoes", "price" to 12.5, "quantity" to 2))))
        ), received())
    }

    @Test
    fun appOpenCarriesTheCampaignWhenThereIsOne() {
        // With a target and utm data, campaign_details and app_open both carry source and
        // campaign; the empty utm_medium is dropped.
        analytics.trackGAAppOpen("""{"target":"open","data":{"utm_source":"news","utm_medium":"","utm_campaign":"winter"}}""")
        // Without data, app_open is logged with a null bundle.
        analytics.trackGAAppOpen("""{"target":"open"}""")
        // Without a target, nothing is logged at all.
        analytics.trackGAAppOpen("""{"data":{"utm_source":"news"}}""")
        val campaign = mapOf("source" to "news", "campaign" to "winter")
        assertEquals(listOf(
            listOf("logEvent", "campaign_details", campaign),
            listOf("logEvent", "app_open", campaign),
            listOf("logEvent", "app_open", null)
        ), received())
    }

    @Test
    fun trackFBSetsTheUserDataAndLogsTheEvent() {
        // Boots the host so Facebook's init provider has run before the SDK is used.
        Host.boot()
        FacebookSdk.setIsDebugEnabled(true)
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
        // The email and first name are stored as SHA-256 hex after lowercasing ("Anna" gives the
        // hash of "anna"), and the country comes from customer rather than init.
        analytics.trackFB("""{"fbevent":"Purchase","value":"9","customer":{"country":"it"},"init":{"em":"anna@example.com","fn":"Anna","userId":"42"}}""")
        // With no fbevent no event is created; the single event asserted below proves it.
        analytics.trackFB("""{"value":"1"}""")
        // Runs the main looper for a while so the event has been created before the log is read.
        Host.pass(300)
        val sha256 = { text: String -> MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) } }
        val user = JSONObject(AppEventsLogger.getUserData())
        assertEquals(sha256("anna@example.com"), user.getString("em"))
        assertEquals(sha256("anna"), user.getString("fn"))
        assertEquals(sha256("it"), user.getString("country"))
        // The SDK logs each event as "Created app event '<json>'" under the debug flags set above;
        // the JSON sits between the first and last quote.
        val events = ShadowLog.getLogsForTag("FacebookSDK.AppEvents").map { it.msg }.filter { it.startsWith("Created app event") }
        assertEquals(1, events.size)
        val event = JSONObject(events[0].substringAfter("'").substringBeforeLast("'"))
        assertEquals("Purchase", event.getString("_eventName"))
        assertEquals("42", event.getString("UserID"))
        assertEquals("9", event.getString("value"))
    }

    @Test
    fun thePagesAnalyticsInterfaceReachesFirebase() {
        val activity = Host.launch().get()
        // The interface MainWebView registered under AnalyticsWebInterface.TAG, called here as the
        // page would call it.
        val page = shadowOf(activity.requireViewById<WebView>(R.id.xwalkWebView)).getJavascriptInterface(AnalyticsWebInterface.TAG) as AnalyticsWebInterface
        // Drops the calls made while the activity launched, so only the two page calls are
        // compared.
        Mockito.clearInvocations(firebase)
        page.logEvent("add_to_cart", """{"item":"A1","qty":2,"price":3.5}""")
        page.setUserProperty("tier", "gold")
        // Through bundleFromJson the whole number 2 arrives as a long and 3.5 as a double.
        assertEquals(listOf(
            listOf("logEvent", "add_to_cart", mapOf("item" to "A1", "qty" to 2L, "price" to 3.5)),
            listOf("setUserProperty", "tier", "gold")
        ), received())
    }
}
