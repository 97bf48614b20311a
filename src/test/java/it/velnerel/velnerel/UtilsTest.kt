/*
 * Calls VelnerelUtils helpers directly against the Robolectric application. It checks the
 * install's device id format and stability and the MD5 hash output, and whether the notification
 * setting differs from the stored notEnabled value. It also checks which network transports count
 * as available, and that each view binding inflates its layout with the expected ids.
 */
package it.velnerel.velnerel

import android.app.NotificationManager
import android.net.NetworkCapabilities
import android.view.LayoutInflater
import android.view.ContextThemeWrapper
import it.velnerel.velnerel.Extensions.VelnerelUtils
import it.velnerel.velnerel.databinding.ActivityFbwebViewBinding
import it.velnerel.velnerel.databinding.HelpPopupBinding
import it.velnerel.velnerel.databinding.LoginPopupBinding
import it.velnerel.velnerel.databinding.SecondWebviewBinding
import it.velnerel.velnerel.databinding.WebViewBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    @Test
    fun theDeviceIdIsKeptForTheInstall() {
        val hwid = VelnerelUtils.getHWID(Host.app)
        // The id must match the lowercase hex pattern, and a second call must return the same
        // value, so it is kept for the install rather than made anew.
        assertTrue(hwid, hwid.matches(Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")))
        assertEquals(hwid, VelnerelUtils.getHWID(Host.app))
        // hashString returns uppercase hex digits, 32 of them for an MD5 digest.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", VelnerelUtils.hashString("MD5", "abc"))
    }

    @Test
    fun aNotificationStateChangeIsSeenAgainstTheStoredOne() {
        Host.app.globalShared = Host.app.getSharedPreferences("MainWebView", 0)
        // No notEnabled value is stored yet, so the state counts as changed. After storing 1 with
        // notifications enabled it is unchanged, and turning notifications off makes it differ
        // again.
        assertTrue(VelnerelUtils.notificationsStatusChanged(Host.app))
        Host.app.globalShared.edit().putInt("notEnabled", 1).commit()
        assertFalse(VelnerelUtils.notificationsStatusChanged(Host.app))
        shadowOf(Host.app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        assertTrue(VelnerelUtils.notificationsStatusChanged(Host.app))
    }

    @Test
    fun wifiCellularAndVpnAreANetwork() {
        // Wi-Fi, cellular and VPN transports count as a network; Bluetooth and no network at all
        // do not.
        for (transport in listOf(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_VPN)) {
            Host.network(transport)
            assertTrue(VelnerelUtils.isNetworkAvailable())
        }
        Host.network(NetworkCapabilities.TRANSPORT_BLUETOOTH)
        assertFalse(VelnerelUtils.isNetworkAvailable())
        Host.network(null)
        assertFalse(VelnerelUtils.isNetworkAvailable())
    }

    @Test
    fun eachBindingInflatesItsLayout() {
        val inflater = LayoutInflater.from(ContextThemeWrapper(Host.app, androidx.appcompat.R.style.Theme_AppCompat))
        assertEquals(R.id.xwalkWebView, WebViewBinding.inflate(inflater).xwalkWebView.id)
        assertEquals(R.id.toolbar, SecondWebviewBinding.inflate(inflater).toolbar.id)
        assertEquals(R.id.cancelButton, HelpPopupBinding.inflate(inflater).cancelButton.id)
        assertEquals(R.id.log_webview, LoginPopupBinding.inflate(inflater).logWebview.id)
        val fb = ActivityFbwebViewBinding.inflate(inflater)
        // The Facebook binding's root view is the webviewFrame itself.
        assertEquals(fb.root, fb.webviewFrame)
    }
}
