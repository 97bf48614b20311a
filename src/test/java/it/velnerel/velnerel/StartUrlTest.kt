/*
 * Checks how MainWebView picks urlToOpen from its launch intent, with firstLoading stored as false
 * before each test. It tries a VIEW intent's data, the chromeurl extra over link, a push payload's
 * userdata url with app=true appended, and the stored cookieLogin added to the start URL. Item
 * pages and foreign hosts go to a custom tab while the start URL is kept, and other schemes are
 * dropped.
 */
package it.velnerel.velnerel

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartUrlTest {
    @After
    fun close() = Host.close()

    private val start = "https://www.webshop.example?app=true"

    @Before
    fun notTheFirstLaunch() = Host.stored("firstLoading" to false)

    private fun opened(intent: Intent) = Host.launch(intent).get().urlToOpen

    @Test
    fun aLinkFromTheIntentIsLoaded() {
        val activity = Host.launch(Intent().putExtra("link", "https://www.webshop.example/it/p?app=true")).get()
        Host.pass(3000) { Host.loaded(activity) != null }
        assertEquals("https://www.webshop.example/it/p?app=true", Host.loaded(activity))
    }

    @Test
    fun eachSourceOfTheStartUrl() {
        assertEquals("https://www.webshop.example/de/a", opened(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.webshop.example/de/a"))))
        assertEquals("https://www.webshop.example/fr/b", opened(Intent().putExtra("link", "x").putExtra("chromeurl", "https://www.webshop.example/fr/b")))
        assertEquals("https://www.webshop.example/c?app=true", opened(Intent().putExtra("PUSH_RECEIVE_EVENT", """{"userdata":{"url":"https://www.webshop.example/c"}}""")))
        // When the URL already has a query, app=true is joined with & rather than ?.
        assertEquals("https://www.webshop.example/c?x=1&app=true", opened(Intent().putExtra("PUSH_RECEIVE_EVENT", """{"userdata":{"url":"https://www.webshop.example/c?x=1"}}""")))
        // a malformed payload is reported and keeps what the link gave
        Servers().use { servers ->
            assertEquals("https://www.webshop.example/d", opened(Intent().putExtra("link", "https://www.webshop.example/d").putExtra("PUSH_RECEIVE_EVENT", "{url")))
            // The malformed payload must produce a Sentry event tagged with cat "notification
            // payload". Envelopes are read until one matches, and the sequence ends when next
            // times out and returns null.
            assertTrue(generateSequence { servers.next("/envelope/") }.any { it.body.contains("\"cat\":\"notification payload\"") })
        }
        Host.stored("cookieLogin" to "k1")
        // With no link, the start URL gets the stored cookieLogin appended as a query parameter.
        assertEquals("$start&cookieLogin=k1", opened(Intent()))
    }

    @Test
    fun itemAndForeignUrlsOpenInACustomTabAndOtherSchemesAreDropped() {
        assertEquals(start, opened(Intent().putExtra("link", "https://www.webshop.example/it/item/42")))
        // The item page is sent out with the www host replaced by www2.
        assertEquals(Uri.parse("https://www2.webshop.example/it/item/42"), shadowOf(Host.app).nextStartedActivity.data)
        assertEquals(start, opened(Intent().putExtra("link", "https://other.example/x")))
        assertEquals(Uri.parse("https://other.example/x"), shadowOf(Host.app).nextStartedActivity.data)
        assertEquals(start, opened(Intent().putExtra("link", "javascript:alert(1)")))
        assertEquals(null, shadowOf(Host.app).nextStartedActivity?.data)
    }
}
