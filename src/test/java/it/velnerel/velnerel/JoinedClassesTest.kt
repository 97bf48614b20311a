/*
 * Checks behaviour that spans MainWebView and the code around it: the markers added to the first
 * launch's URL from the referrer or a dynamic link, native sharing triggered by a navigated URL,
 * the footer ad hiding when it fails, and the splash timing when a splash banner is shown. Several
 * tests poll with Host.pass until a condition holds, since the app's timers run in real time.
 */
package it.velnerel.velnerel

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.firebase.dynamiclinks.internal.DynamicLinkData
import android.view.View
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class JoinedClassesTest {
    @After
    fun close() = Host.close()

    @Test
    fun firstLaunchAddsTheReferrersMarkersOnce() {
        // Only creates the activity, so the referrer can be set before it starts.
        val first = Host.create()
        // utm_source=instagram_story becomes utm_source=instagram with campaign instawithoutcamp
        // and medium cpc, and utm_content is not carried over.
        first.get().storeReference = "utm_source=instagram_story&utm_content=x"
        first.start().resume().visible()
        Host.pass(3000) { Host.loaded(first.get()) != null }
        assertEquals("https://www.webshop.example?app=true&bantoaisfirstopenapp=t&utm_source=instagram" +
            "&utm_campaign=instawithoutcamp&utm_medium=cpc", Host.loaded(first.get()))
        // After the first load, firstLoading is stored as false.
        assertFalse(Host.app.globalShared.getBoolean("firstLoading", true))

        val second = Host.launch().get()
        Host.pass(3000) { Host.loaded(second) != null }
        // So the second launch loads the bare start page, without markers.
        assertEquals("https://www.webshop.example?app=true", Host.loaded(second))
    }

    @Test
    fun aDynamicLinkOnTheFirstLaunchIsLoadedInsteadOfTheStartPage() {
        // The link data is serialized into the extra Firebase Dynamic Links reads from the intent.
        val link = DynamicLinkData("https://velnerel.page.link/x", "https://www.webshop.example/it/promo?utm_source=mail", 0, 0, Bundle(), null)
        val activity = Host.launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://velnerel.page.link/x"))
            .putExtra("com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA", SafeParcelableSerializer.serializeToBytes(link))).get()
        Host.pass(2500)
        // The deep link replaces the start page, and the first-open marker plus the firebase
        // campaign and medium are appended after its own query.
        assertEquals("https://www.webshop.example/it/promo?utm_source=mail&bantoaisfirstopenapp=t&utm_campaign=firebase&utm_medium=firebase",
            Host.loaded(activity))
        assertFalse(Host.app.globalShared.getBoolean("firstLoading", true))
    }

    @Test
    fun nativeShareSharesTheImageWithItsText() {
        val activity = Host.launch().get()
        val png = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC"
        // true means the share URL is handled by the app and not loaded; the image data URL is
        // encoded so it survives as a single query value.
        assertTrue(Host.navigate(activity,
            "https://www.webshop.example/it/p?nativeshare=t&image=" + Uri.encode(png) + "&text=Look&label=Share"))
        var chooser: Intent? = null
        // nextStartedActivity removes each intent it returns, so the loop keeps only the chooser,
        // waiting up to 30 seconds.
        Host.pass(30000) { shadowOf(Host.app).nextStartedActivity?.also { chooser = it }?.action == Intent.ACTION_CHOOSER }
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Look", send.getStringExtra(Intent.EXTRA_TEXT))
        val image = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The image is shared through the app's FileProvider authority; only the last two path
        // segments vary.
        assertEquals("content://it.velnerel.velnerel.fileprovider", image.toString().substringBeforeLast('/').substringBeforeLast('/'))

        // Without an image parameter, the share carries only text and no stream.
        assertTrue(Host.navigate(activity, "https://www.webshop.example/it/p?nativeshare=t&text=Hi&label=Share"))
        val textOnly = shadowOf(Host.app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Hi", textOnly.getStringExtra(Intent.EXTRA_TEXT))
        assertNull(textOnly.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    @Test
    fun aFooterAdThatFailsHidesFooterAndBorder() {
        Host.stored("stickybannerenabled" to true, "android_sticky" to "ca-app-pub-1/footer")
        // Offline, the footer ad fails to load.
        val activity = Host.launch(transport = null).get()
        val footer = activity.requireViewById<View>(R.id.footerBox)
        // The footer is visible at the start and hidden only once the ad fails.
        assertEquals(View.VISIBLE, footer.visibility)
        Host.pass(500)
        ShadowAlertDialog.getLatestAlertDialog().dismiss() // the consent form
        Host.pass(500)
        assertEquals(View.GONE, footer.visibility)
        // The border is hidden together with the footer.
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.border).visibility)
    }

    @Test
    fun theSplashHidesAfterSevenSecondsWithASplashBanner() {
        Host.stored("splashscreenbannerenabled" to true, "android_splash" to "ca-app-pub-1/splash")
        val activity = Host.launch().get()
        val splash = activity.requireViewById<View>(R.id.splashScreen)
        // The splash banner is the first child of lay3.
        assertTrue(activity.requireViewById<android.view.ViewGroup>(R.id.lay3).getChildAt(0) is AdView)
        assertEquals(View.VISIBLE, splash.visibility)
        // The splash stays up while the banner shows, and is gone within seven seconds.
        Host.pass(7000) { splash.visibility == View.GONE }
        assertEquals(View.GONE, splash.visibility)
    }
}
