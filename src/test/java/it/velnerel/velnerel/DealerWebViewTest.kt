/*
 * Starts DealerWebView directly with the extras the main screen gives it and checks item mode
 * (titles, blocked domains, reported URLs), the login callback, the history menu and the offline
 * dialog. open() boots the host, sets the network and tracks the controller so Host.close() can
 * destroy it. Navigation is simulated by calling the WebView client's shouldOverrideUrlLoading as
 * the WebView itself would.
 */
package it.velnerel.velnerel

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The second screen, started with the extras MainWebView gives it. */
@RunWith(RobolectricTestRunner::class)
class DealerWebViewTest {
    @After
    fun close() = Host.close()

    /**
     * The ctrkfortrackpurchaseapp value here, "first", is what the purchase report carries later
     * as ctrk.
     */
    private val start = "https://dealer.example/p/1?ctrkfortrackpurchaseapp=first"

    private fun open(intent: Intent, online: Boolean = true): DealerWebView {
        Host.boot()
        // A null transport clears the active network, so the activity starts offline.
        Host.network(if (online) android.net.NetworkCapabilities.TRANSPORT_WIFI else null)
        return Host.track(Robolectric.buildActivity(DealerWebView::class.java, intent.setClass(Host.app, DealerWebView::class.java)).setup()).get()
    }

    /**
     * blockeddomain and urltocheck are JSON arrays passed as strings; cookieLogin becomes the
     * report's token.
     */
    private fun item() = open(Intent().putExtra("url", start).putExtra("isItem", true).putExtra("urltitle", "Dealer")
        .putExtra("urlbar", "dealer.example").putExtra("blockeddomain", """["tracker.example"]""")
        .putExtra("urltocheck", """["/checkout/done"]""").putExtra("cookieLogin", "tok-3"))

    private fun client(activity: DealerWebView) = shadowOf(activity.requireViewById<WebView>(R.id.xwalkWebView)).webViewClient

    @Suppress("DEPRECATION")
    private fun navigate(activity: DealerWebView, url: String) = client(activity).shouldOverrideUrlLoading(activity.xWalkWebView, url)

    @Test
    fun itemModeBlocksDomainsAndReportsMatchingUrls() {
        // The language picks the report's path, /it/trackappurlinwebview.
        Host.app.lang = "it"
        Servers().use { servers ->
            val activity = item()
            assertEquals(start, shadowOf(activity.xWalkWebView).lastLoadedUrl)
            assertEquals("Dealer", activity.supportActionBar!!.title)
            assertEquals("dealer.example", activity.supportActionBar!!.subtitle)
            // Only the request half of failedLoad is used, as an ordinary subresource request.
            val (blocked, _) = Host.failedLoad("https://tracker.example/pixel.gif")
            // A request to a blocked domain gets an empty response; one to the dealer's own domain
            // gets null, so the WebView loads it normally.
            assertEquals("", client(activity).shouldInterceptRequest(activity.xWalkWebView, blocked)!!.data.reader().readText())
            assertNull(client(activity).shouldInterceptRequest(activity.xWalkWebView, Host.failedLoad("https://dealer.example/a.css").first))
            // true cancels navigation to the blocked domain.
            assertTrue(navigate(activity, "https://tracker.example/go"))
            // A URL containing a urltocheck entry still loads (false) and is reported to the
            // server.
            assertFalse(navigate(activity, "https://dealer.example/checkout/done?ctrkfortrackpurchaseapp=second"))
            val report = servers.next("/it/trackappurlinwebview")!!
            assertEquals("https://dealer.example/checkout/done?ctrkfortrackpurchaseapp=second", report.field("url"))
            // ctrk comes from the start URL ("first"), not from the checkout URL's "second".
            assertEquals("first", report.field("ctrk"))
            assertEquals("tok-3", report.field("token"))
        }
    }

    @Test
    fun theLoginCallbackReturnsItsUrlToTheCaller() {
        // Without isItem the subtitle shows the URL itself.
        val activity = open(Intent().putExtra("url", "https://accounts.example/login"))
        assertEquals("https://accounts.example/login", activity.supportActionBar!!.subtitle)
        val callback = "https://www.velnerel.com/postcustomerlogin?code=1"
        // The postcustomerlogin callback is not loaded: the activity returns it as RESULT_OK with
        // the url extra and finishes.
        assertTrue(navigate(activity, callback))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(callback, shadowOf(activity).resultIntent.getStringExtra("url"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theMenuMovesThroughTheHistory() {
        val activity = open(Intent().putExtra("url", "https://accounts.example/login"))
        val webView = shadowOf(activity.xWalkWebView)
        // Without this the shadow reports no history and back would not call goBack.
        webView.setCanGoBack(true)
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_back))
        assertEquals(1, webView.goBackInvocations)
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_next))
        // The home button finishes the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun offlineItShowsTheNoConnectionDialog() {
        val activity = open(Intent().putExtra("url", start), online = false)
        assertEquals(activity.getString(R.string.noconn), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // Offline, nothing is loaded at all.
        assertNull(shadowOf(activity.xWalkWebView).lastLoadedUrl)
    }
}
