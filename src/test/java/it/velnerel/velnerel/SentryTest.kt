/*
 * Sends reports through the app's sentry wrapper and reads the events back from the envelopes
 * Servers receives. The sample rate sets how many of the ten weights are 1. Exceptions carry cat
 * and type tags when given, version and platform tags always, and the session id as user once the
 * page has set it. Messages go out only while info logging is on.
 */
package it.velnerel.velnerel

import android.webkit.WebView
import it.velnerel.velnerel.Interfaces.VelnerelBridgeInterface
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Error reports, as they reach Sentry's ingest (the DSN points at this machine). */
@RunWith(RobolectricTestRunner::class)
class SentryTest {
    @After
    fun close() = Host.close()

    private val sentry = Host.app.sentry

    /** The next event about [text] that Sentry receives, as the SDK sent it (the app reports other things too). */
    private fun Servers.event(text: String): JSONObject? {
        // An envelope body is newline-separated JSON: a header line, then item header and payload
        // in turn. Odd indexes therefore hold item headers, and stopping before the last line
        // keeps item + 1 in range.
        val envelope = next("/envelope/", 5) ?: return null
        val lines = envelope.body.split("\n")
        val item = (1 until lines.size - 1 step 2).firstOrNull { JSONObject(lines[it]).optString("type") == "event" }
        // An envelope without a matching event is skipped by recursing to the next one. The
        // recursion ends when next finds nothing within five seconds.
        return if (item != null && lines[item + 1].contains(text)) JSONObject(lines[item + 1]) else event(text)
    }

    /**
     * The null fallback makes a missing tag read as null rather than an empty string.
     */
    private fun JSONObject.tag(name: String) = getJSONObject("tags").optString(name, null)

    @Test
    fun theSampleRateSetsHowManyInTenAreSent() {
        // Each pair is a sample rate and the count of weights that should be 1: 0.3 gives 3, 0.05
        // gives none, and no rate gives none.
        for ((rate, sent) in listOf(1.0 to 10, 0.3 to 3, 0.05 to 0, null to 0)) {
            Host.app.sampleRate = rate
            sentry.applySampleRate()
            assertEquals(sent, sentry.weights.count { it == 1 })
        }
    }

    @Test
    fun exceptionsCarryTheirTagsAndTheSessionUser() {
        Servers().use { servers ->
            val activity = Host.launch().get()
            val bridge = shadowOf(activity.requireViewById<WebView>(R.id.xwalkWebView)).getJavascriptInterface("velnerelBridgeManager") as VelnerelBridgeInterface
            sentry.captureException(IllegalStateException("no session"))
            // Before setSessionInfo, the event carries no user id.
            assertNull(servers.event("no session")!!.optJSONObject("user")?.optString("id", null))
            bridge.setSessionInfo("session-7")
            sentry.captureException(IllegalStateException("tagged"), "checkout", "error")
            val tagged = servers.event("tagged")!!
            assertEquals("tagged", tagged.getJSONObject("exception").getJSONArray("values").getJSONObject(0).getString("value"))
            assertEquals("checkout", tagged.tag("cat"))
            assertEquals("error", tagged.tag("type"))
            // The version and platform tags are added without being passed to captureException.
            assertEquals("4.1.1", tagged.tag("version"))
            assertEquals("Android", tagged.tag("platform"))
            assertEquals("session-7", tagged.getJSONObject("user").getString("id"))
            sentry.captureException(IllegalStateException("plain"))
            // Without cat and type arguments, the event has no cat tag.
            assertNull(servers.event("plain")!!.tag("cat"))
        }
    }

    @Test
    fun messagesAreSentOnlyWithInfoLogging() {
        Servers().use { servers ->
            Host.app.isInfoLogEnabled = false
            // With info logging off, nothing is sent, so event waits its five seconds and returns
            // null.
            sentry.captureMessage("quiet", "cat", "type")
            assertNull(servers.event("quiet"))
            Host.app.isInfoLogEnabled = true
            Host.app.currentsession = "session-8"
            sentry.captureMessage("heard", "ui", "info")
            val event = servers.event("heard")!!
            assertEquals("heard", event.getJSONObject("message").getString("formatted"))
            assertEquals("ui", event.tag("cat"))
            assertEquals("info", event.tag("type"))
            assertEquals("session-8", event.getJSONObject("user").getString("id"))
            assertFalse(event.has("exception"))
        }
    }
}
