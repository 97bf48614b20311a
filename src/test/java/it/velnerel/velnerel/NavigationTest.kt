/*
 * Drives the activity's URL routing through Host.navigate, which returns true where the app
 * handled the URL itself and false where the WebView is left to load it. Each test checks where a
 * URL ends up. Webshop pages stay in the WebView. Share and sign-in URLs start their SDK
 * activities for a result. Outside links open in Chrome or, without Chrome, in DealerWebView. The
 * login cookie is stored or cleared. The sign-in tests feed back results shaped as the Google and
 * Facebook activities return them, then wait for the post-login URL the page loads.
 */
package it.velnerel.velnerel

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookSdk
import com.facebook.login.LoginClient
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @After
    fun close() = Host.close()

    /**
     * JUnit builds a new instance for each test, so each test gets its own launched activity,
     * which Host.close tears down afterwards.
     */
    private val activity = Host.launch().get()

    private fun navigate(url: String) = Host.navigate(activity, url)

    @Test
    fun webshopPagesStayWithTheirLanguage() {
        // The language segment of the path is picked up into Host.app.lang, and a later page in
        // the same language also stays in the WebView.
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
        // Only the request code is checked here; the returned result is fed in by
        // aGoogleAccountLogsInOnTheWebshop.
        assertEquals(activity.RC_SIGN_IN, shadowOf(activity).nextStartedActivityForResult.requestCode)
    }

    @Test
    fun whatsappAndTheLoginCookie() {
        assertTrue(navigate("whatsapp://send?text=hi"))
        assertEquals(Uri.parse("whatsapp://send?text=hi"), shadowOf(Host.app).nextStartedActivity.data)
        // The updateusertagforappmobile value is kept as cookieLogin, while the value logout
        // removes the key instead of storing it.
        assertFalse(navigate("https://www.webshop.example/it/?updateusertagforappmobile=c00kie"))
        assertEquals("c00kie", Host.app.globalShared.getString("cookieLogin", null))
        assertFalse(navigate("https://www.webshop.example/it/?updateusertagforappmobile=logout"))
        assertFalse(Host.app.globalShared.contains("cookieLogin"))
    }

    @Test
    fun outsideLinksOpenInChromeOrTheSecondScreen() {
        // There are three ways out to Chrome: the chrometab flag, the webview flag together with
        // bantoaextapp, and a host that is not the webshop's; each must start an intent for the
        // Chrome package with the URL unchanged.
        for (url in listOf("https://www.webshop.example/it/p?chrometab=t", "https://www.webshop.example/it/p?webview=t&bantoaextapp=t", "https://shop.other.example/")) {
            assertTrue(navigate(url))
            val tab = shadowOf(Host.app).nextStartedActivity
            assertEquals("com.android.chrome", tab.`package`)
            assertEquals(Uri.parse(url), tab.data)
        }
        // With checkActivities(true), Robolectric makes startActivity fail for intents no
        // installed activity resolves, so the Chrome intent fails and the fallback screen is
        // taken.
        shadowOf(Host.app).checkActivities(true) // no Chrome on this device
        assertTrue(navigate("https://www.webshop.example/it/item/7?chrometab=t"))
        val second = shadowOf(activity).nextStartedActivityForResult
        assertEquals(activity.START_SECOND_ACTIVITY, second.requestCode)
        assertEquals(DealerWebView::class.java.name, second.intent.component!!.className)
        // The second screen receives the URL with the www host swapped for www2, path and query
        // kept.
        assertEquals("https://www2.webshop.example/it/item/7?chrometab=t", second.intent.getStringExtra("url"))
        // Returning RESULT_OK with a url extra makes the main WebView load that URL.
        shadowOf(activity).receiveResult(second.intent, Activity.RESULT_OK, Intent().putExtra("url", "https://www.webshop.example/it/postcustomerlogin?x=1"))
        assertEquals("https://www.webshop.example/it/postcustomerlogin?x=1", Host.loaded(activity))
    }

    // the sign-in results, as the Google and Facebook sign-in activities return them, on the loaded start page
    private fun startPage() = Host.pass(3000) { Host.loaded(activity) != null }

    @Test
    fun aGoogleAccountLogsInOnTheWebshop() {
        startPage()
        Host.app.lang = "it"
        navigate("https://accounts.google.com/o/oauth2/auth?redirect_uri=https://www.webshop.example/it/&sex=m&dim=1&privacyprofiling=1&privacythirdparty=0")
        val signIn = shadowOf(activity).nextStartedActivityForResult
        // The account is built with the values the post-login URL must carry: account id, id
        // token, email, given and family name and photo URI.
        val account = GoogleSignInAccount.zaa("g-1", "id-token", "anna@example.com", "Anna Maria Rossi", "Anna Maria", "Rossi",
            Uri.parse("https://img.example/a.png"), Long.MAX_VALUE, "obf", HashSet<com.google.android.gms.common.api.Scope>())
        // The result intent carries the account and a success status, which is what the activity
        // reads as a completed Google sign-in.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
            Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS))
        Host.pass(10000) { Host.loaded(activity)?.contains("googlelogin") == true }
        // Traced: codeApp is the id token and profile_id the account id. The given name has its
        // space encoded as %20, the email has @ as %40, and the photo URL is left as is. Then sex,
        // dim and the two privacy flags are copied from the redirect_uri query, with
        // privacythirdparty=0 as navigated.
        assertEquals("https://www.webshop.example/it/postcustomerlogin?googlelogin=true&codeApp=id-token&profile_id=g-1" +
            "&name=Anna%20Maria&last_name=Rossi&image_url=https://img.example/a.png&email=anna%40example.com" +
            "&sex=m&dim=1&privacyprofiling=1&privacythirdparty=0", Host.loaded(activity))
    }

    @Test
    fun aFacebookLoginAsksThePermissionsAndLogsInWithItsToken() {
        startPage()
        Host.app.lang = "it"
        // The redirect is encoded so its own query (sex, dim, privacy flags) travels as the single
        // redirect_uri value.
        val redirect = Uri.encode("https://www.webshop.example/it/?sex=f&dim=2&privacyprofiling=1&privacythirdparty=0")
        navigate("https://m.facebook.com/login.php?redirect_uri=$redirect")
        val login = shadowOf(activity).nextStartedActivityForResult
        // The login request is read back from the started intent, both to check that every
        // permission in fbPermission is asked and to build the token for that same request.
        val request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable("request", LoginClient.Request::class.java)!!
        assertTrue(request.permissions.containsAll(Host.app.fbPermission))
        val token = AccessToken("fb-token", FacebookSdk.getApplicationId(), "42", request.permissions, null, null,
            AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null)
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK,
            Intent().putExtra("com.facebook.LoginFragment:Result", LoginClient.Result.createTokenResult(request, token)))
        Host.pass(10000) { Host.loaded(activity)?.contains("facebooklogin") == true }
        // Only codeApp, the access token string, and the redirect's query reach the post-login
        // URL; the user id 42 does not appear.
        assertEquals("https://www.webshop.example/it/postcustomerlogin?facebooklogin=true&codeApp=fb-token" +
            "&sex=f&dim=2&privacyprofiling=1&privacythirdparty=0", Host.loaded(activity))
    }
}
