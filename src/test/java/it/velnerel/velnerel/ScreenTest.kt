/*
 * Launches MainWebView and exercises what surrounds the page. This covers the connection check
 * before navigating, the error page, and the single reload after an error in the background. It
 * also covers the file chooser's answers to the page, banner and interstitial ads after consent,
 * back through the WebView history, and the delayed sync after the notification permission answer.
 * Time is moved by idling the main looper, so delays such as three seconds before the error page
 * or two before the sync are checked exactly.
 */
package it.velnerel.velnerel

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.ads.AdView
import it.velnerel.velnerel.Interfaces.VelnerelBridgeInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** What MainWebView shows: offline handling, the file chooser, ads, back and the notification permission. */
@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    @After
    fun close() = Host.close()

    /**
     * Reports a failed load of the webshop page to the activity's WebViewClient as the WebView
     * would; Host.failedLoad supplies the request and error pair.
     */
    private fun error(activity: MainWebView) = Host.failedLoad("https://www.webshop.example/it/").let { (request, error) ->
        Host.client(activity).onReceivedError(activity.requireViewById(R.id.xwalkWebView), request, error)
    }

    @Test
    fun offlineNavigationIsBlockedAndTheErrorPageShown() {
        val activity = Host.launch().get()
        // With no network, the app takes over navigation to a webshop URL and shows the
        // no-connection dialog instead of loading.
        Host.network(null)
        assertTrue(Host.navigate(activity, "https://www.webshop.example/it/?app=true"))
        assertEquals(activity.getString(R.string.noconn), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        error(activity)
        // The error page appears only once three seconds of looper time have passed after the
        // error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("file:///android_asset/errorapp.html", Host.loaded(activity))
    }

    @Test
    fun anErrorInTheBackgroundReloadsOnReturn() {
        val controller = Host.launch()
        val webView = controller.get().requireViewById<WebView>(R.id.xwalkWebView)
        // ProcessLifecycleOwner reports the stop only after a short delay, hence the idle. The
        // CREATED check makes sure the error below lands while the app is in the background.
        controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(Lifecycle.State.CREATED, ProcessLifecycleOwner.get().lifecycle.currentState)
        Host.network(null)
        error(controller.get())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // The network is back before the return, so coming to the foreground reloads the WebView
        // exactly once.
        Host.network(android.net.NetworkCapabilities.TRANSPORT_WIFI)
        controller.restart().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun thePickedImageReachesThePage() {
        val activity = Host.launch().get()
        val answers = mutableListOf<List<Uri>?>()
        val webView = activity.requireViewById<WebView>(R.id.xwalkWebView)
        // Each pick opens the chooser through the WebChromeClient and checks that an image
        // GET_CONTENT intent was started, then returns the given result. The callback records what
        // the page received, as a list so it can be compared.
        fun pick(resultCode: Int, data: Intent?) {
            shadowOf(webView).webChromeClient.onShowFileChooser(webView, { answers.add(it?.toList()) }, object : WebChromeClient.FileChooserParams() {
                override fun getMode() = MODE_OPEN
                override fun getAcceptTypes() = arrayOf("image/*")
                override fun isCaptureEnabled() = false
                override fun getTitle() = null
                override fun getFilenameHint() = null
                override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
            })
            val chooser = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
            assertEquals("image/*", chooser.intent.type)
            shadowOf(activity).receiveResult(chooser.intent, resultCode, data)
        }
        // a cancelled pick, or one with no image, answers the page with nothing
        pick(Activity.RESULT_CANCELED, null)
        pick(Activity.RESULT_OK, Intent())
        // Only RESULT_OK with a data URI yields a one-element list; a cancel or an empty result
        // gives null.
        pick(Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/1")))
        assertEquals(listOf(null, null, listOf(Uri.parse("content://media/1"))), answers)
    }

    @Test
    fun afterConsentTheBannersLoadAndInterstitialsShow() {
        // The stored settings enable the sticky footer banner, the splash banner and an
        // interstitial on resume, each with its own unit id.
        Host.stored("stickybannerenabled" to true, "android_sticky" to "ca-app-pub-1/footer", "splashscreenbannerenabled" to true,
            "android_splash" to "ca-app-pub-1/splash", "android_interstitial" to "ca-app-pub-1/inter", "interstitialonresume" to true)
        val controller = Host.launch()
        val activity = controller.get()
        Host.pass(300)
        val footer = activity.requireViewById<ViewGroup>(R.id.footerBox).getChildAt(0) as AdView
        val splash = activity.requireViewById<ViewGroup>(R.id.lay3).getChildAt(0) as AdView
        // The AdView adds its placeholder child only after a successful load, so no child means no
        // ad was loaded before consent.
        assertEquals(0, footer.childCount)
        // Pressing the consent dialog's positive button starts the loads, whose callbacks are
        // posted to the main looper, hence the pass.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        Host.pass(300)
        assertEquals(1, footer.childCount)
        assertEquals(1, splash.childCount)

        // the page asks for an interstitial
        (shadowOf(activity.requireViewById<WebView>(R.id.xwalkWebView)).getJavascriptInterface("velnerelBridgeManager") as VelnerelBridgeInterface).launchInterstitial()
        Host.pass(300)
        val shown = ShadowDialog.getLatestDialog()
        assertTrue(shown.isShowing)
        shown.dismiss()

        // and one shows on the return to the foreground
        controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        controller.restart().resume()
        Host.pass(300)
        // After the return, a new dialog must be showing, not the one dismissed above.
        assertTrue(ShadowDialog.getLatestDialog() !== shown && ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun backGoesThroughTheHistoryThenLeaves() {
        val activity = Host.launch().get()
        val webView = shadowOf(activity.requireViewById<WebView>(R.id.xwalkWebView))
        // ShadowWebView lets the test set canGoBack: with history, back calls goBack once and the
        // activity stays; without it, back finishes the activity.
        webView.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        webView.setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theNotificationAnswerSyncsTwoSecondsLater() {
        // Servers records every request. The first resume already sends one sync, which is
        // consumed before the permission answer so only the delayed one remains.
        Servers().use { servers ->
            val activity = Host.launch().get()
            val asked = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
            assertNotNull(servers.next("/updateusertagforappmobile")) // the first resume's
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            // At 1.9 seconds after the answer the queue is still empty, and poll returns null; at
            // 2.0 seconds the sync request arrives.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
            assertEquals(null, servers.received.poll())
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            assertNotNull(servers.next("/updateusertagforappmobile"))
        }
    }
}
