/*
 * Sends the install-referrer broadcast and checks what the running activity loads. A
 * percent-encoded webshop referrer is decoded. When both extras are present, market_referrer wins.
 * A referrer whose host is not the webshop's is ignored. After the activity is destroyed, the
 * broadcast no longer changes the opened URL.
 */
package it.velnerel.velnerel

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReferrerTest {
    @After
    fun close() = Host.close()

    private fun installReferrer(vararg extras: Pair<String, String>) {
        val intent = Intent("com.android.vending.INSTALL_REFERRER").setPackage(Host.app.packageName)
        for ((key, value) in extras) intent.putExtra(key, value)
        Host.app.sendBroadcast(intent)
        Host.pass(200)
    }

    @Test
    fun theReferrerBroadcastLoadsTheDecodedWebshopUrl() {
        Host.stored("firstLoading" to false)
        val controller = Host.launch()
        val activity = controller.get()
        Host.pass(3000) { Host.loaded(activity) != null }
        installReferrer("referrer" to "https://www.webshop.example/it/p%3Fa%3D1")
        assertEquals("https://www.webshop.example/it/p?a=1", Host.loaded(activity))
        installReferrer("referrer" to "https://www.webshop.example/x", "market_referrer" to "https://www.webshop.example/y")
        assertEquals("https://www.webshop.example/y", Host.loaded(activity))
        // The webshop URL appears only inside the query, so the host is not the webshop's and the
        // last loaded page stays.
        installReferrer("referrer" to "https://evil.example/?u=https://www.webshop.example")
        assertEquals("https://www.webshop.example/y", Host.loaded(activity))
        // a destroyed activity no longer receives them
        controller.pause().stop().destroy()
        installReferrer("referrer" to "https://www.webshop.example/z")
        assertEquals("https://www.webshop.example/y", Host.app.openedUrl)
    }
}
