package it.velnerel.velnerel

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @After
    fun close() = Host.close()

    private val activity = Host.launch().get()
    private val webView = activity.requireViewById<WebView>(R.id.xwalkWebView)

    @Suppress("DEPRECATION")
    private fun navigate(url: String) = Host.client(activity).shouldOverrideUrlLoading(webView, url)

    @Test
    fun webshopPagesStayWithTheirLanguage() {
        assertFalse(navigate("https://www.webshop.example/es/?app=true"))
        assertEquals("es", Host.app.lang)
        assertFalse(navigate("https://www.webshop.example/es/cart"))
    }

    @Test
    fun facebookShare() {
        assertTrue(navigate("https://www.facebook.com/sharer/sharer.php?u=https%3A%2F%2Fwww.webshop.example%2Fp"))
        val share = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("com.facebook.FacebookActivity", share.component!!.className)
        assertEquals("FacebookDialogFragment", share.action)
    }

    @Test
    fun googleSignInStartsForItsResult() {
        assertTrue(navigate("https://accounts.google.com/o/oauth2/auth?redirect_uri=https://www.webshop.example/it/&sex=m&dim=1&privacyprofiling=1&privacythirdparty=1"))
        assertEquals(activity.RC_SIGN_IN, shadowOf(activity).nextStartedActivityForResult.requestCode)
    }

    @Test
    fun whatsappAndTheLoginCookie() {
        assertTrue(navigate("whatsapp://send?text=hi"))
        assertEquals(Uri.parse("whatsapp://send?text=hi"), shadowOf(Host.app).nextStartedActivity.data)
        assertFalse(navigate("https://www.webshop.example/it/?updateusertagforappmobile=c00kie"))
        assertEquals("c00kie", Host.app.globalShared.getString("cookieLogin", null))
        assertFalse(navigate("https://www.webshop.example/it/?updateusertagforappmobile=logout"))
        assertFalse(Host.app.globalShared.contains("cookieLogin"))
    }

    @Test
    fun outsideLinksOpenInChromeOrTheSecondScreen() {
        for (url in listOf("https://www.webshop.example/it/p?chrometab=t", "https://www.webshop.example/it/p?webview=t&bantoaextapp=t", "https://shop.other.example/")) {
            assertTrue(navigate(url))
            val tab = shadowOf(Host.app).nextStartedActivity
            assertEquals("com.android.chrome", tab.`package`)
            assertEquals(Uri.parse(url), tab.data)
        }
        shadowOf(Host.app).checkActivities(true) // no Chrome on this device
        assertTrue(navigate("https://www.webshop.example/it/item/7?chrometab=t"))
        val second = shadowOf(activity).nextStartedActivityForResult
        assertEquals(activity.START_SECOND_ACTIVITY, second.requestCode)
        assertEquals(DealerWebView::class.java.name, second.intent.component!!.className)
        assertEquals("https://www2.webshop.example/it/item/7?chrometab=t", second.intent.getStringExtra("url"))
        shadowOf(activity).receiveResult(second.intent, Activity.RESULT_OK, Intent().putExtra("url", "https://www.webshop.example/it/postcustomerlogin?x=1"))
        assertEquals("https://www.webshop.example/it/postcustomerlogin?x=1", Host.loaded(activity))
    }
}
