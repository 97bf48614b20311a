/*
 * Launches MainWebView through Host and checks the two ways a first start can go. With a
 * connection, it loads the webshop start page with the first-open flag and records the same URL as
 * the app's opened URL. With no transport, it shows the no-connection dialog, loads nothing, and
 * back finishes the activity. Host.close runs after each test, so every launch starts fresh.
 */
package it.velnerel.velnerel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @After
    fun close() = Host.close()

    @Test
    fun startsOnTheWebshopStartPage() {
        val activity = Host.launch().get()
        Host.pass(3000) { Host.loaded(activity) != null }
        assertEquals("https://www.webshop.example?app=true&bantoaisfirstopenapp=t", Host.loaded(activity))
        assertEquals(Host.loaded(activity), Host.app.openedUrl)
    }

    @Test
    fun offlineShowsTheNoConnectionDialog() {
        val activity = Host.launch(transport = null).get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.noconn), shadowOf(dialog).message)
        Host.pass(1500)
        assertNull(Host.loaded(activity))
        // with no page to go back through, back leaves
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
