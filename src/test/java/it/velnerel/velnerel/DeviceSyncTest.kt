/*
 * Checks the device sync sent to updateusertagforappmobile and how its answer is applied, with
 * Servers giving the backend's answer. claims() recomputes the request's checksum from its key and
 * verifies the deviceData JWT with it, so tests can read the device fields. The three tests cover
 * a full answer (filters, permissions, sample rate, ad settings), a zero sample rate with false
 * flags, and an answer that is not JSON, which is reported to the envelope endpoint.
 */
package it.velnerel.velnerel

import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import io.jsonwebtoken.Claims
import io.jsonwebtoken.Jwts
import it.velnerel.velnerel.Extensions.VelnerelNotificationExtension
import it.velnerel.velnerel.Extensions.VelnerelUtils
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
import javax.crypto.spec.SecretKeySpec

/** The device sync against the webshop backend, as the tests answer for it. */
@RunWith(RobolectricTestRunner::class)
class DeviceSyncTest {
    @After
    fun close() = Host.close()

    /** The request's deviceData, checked as the backend checks it: the checksum of the key, and the JWT signed with it. */
    private fun claims(sync: Servers.Received): Claims {
        // The checksum is the MD5 of the key times 666 followed by the salt text, and the test
        // recomputes it the same way.
        val checksum = sync.field("checksum")!!
        assertEquals(VelnerelUtils.hashString("MD5", "${sync.field("key")!!.toLong() * 666}YOUR_CHECKSUM_SALT"), checksum)
        // The JWT's HmacSHA256 key is the lowercased checksum's bytes; a signature made with any
        // other key makes parsing throw.
        return Jwts.parser().verifyWith(SecretKeySpec(checksum.lowercase().toByteArray(), "HmacSHA256")).build()
            .parseSignedClaims(sync.field("deviceData")).payload
    }

    @Test
    fun theSyncSendsTheDeviceAndAppliesTheAnswer() {
        // The stored splash flag is set true so the answer's false can be seen removing it.
        Host.stored("cookieLogin" to "abc", "splashscreenbannerenabled" to true)
        // Hands the service a new push token, which each sync then carries as pushtoken.
        Robolectric.buildService(VelnerelNotificationExtension::class.java).create().get().onNewToken("fcm-1")
        Servers { """{"customwebviewfilter":["ads.example"],"fbpermission":["email"],"sampleRate":0.3,
            "isInfoLogEnabled":true,"stickybannerenabled":true,"android_sticky":"ca-app-pub-1/footer",
            "splashscreenbannerenabled":false,"interstitialonresume":true,"android_interstitial":"ca-app-pub-1/inter"}""" }.use { servers ->
            val activity = Host.launch(Intent().putExtra("link", "https://www.webshop.example/it/p?bantoanotificationid=77")).get()
            // Launching sends two syncs, and both must carry the same device fields.
            val syncs = listOf(servers.next("/updateusertagforappmobile")!!, servers.next("/updateusertagforappmobile")!!)
            for (sync in syncs) {
                assertEquals("4.1.1", sync.field("version"))
                assertEquals("abc", sync.field("cookieLogin"))
                val claims = claims(sync)
                assertEquals(VelnerelUtils.getHWID(Host.app), claims["hwid"])
                assertEquals(Build.MODEL, claims["devicemodel"])
                assertEquals("Android", claims["deviceos"])
                assertEquals("1", claims["pushenabled"])
                assertEquals("fcm-1", claims["pushtoken"])
            }
            // Only one sync carries the link's bantoanotificationid (77); sorting puts the null
            // last, since the order of arrival is not fixed.
            assertEquals(listOf("77", null), syncs.map { claims(it)["notificationid"] }.sortedBy { it == null })

            // Waits up to two seconds for the answer to be applied before reading it.
            Host.pass(2000) { Host.app.daBloccare != null }
            assertEquals("ads.example", Host.app.daBloccare!!.getString(0))
            assertEquals(listOf("email"), Host.app.fbPermission)
            assertEquals(0.3, Host.app.sampleRate)
            // A sampleRate of 0.3 over ten slots gives three ones followed by seven zeros.
            assertEquals(listOf(1, 1, 1, 0, 0, 0, 0, 0, 0, 0), Host.app.sentry.weights.toList())
            assertTrue(Host.app.isInfoLogEnabled)
            val stored = Host.app.globalShared
            assertEquals("ca-app-pub-1/footer", stored.getString("android_sticky", null))
            assertEquals("ca-app-pub-1/inter", stored.getString("android_interstitial", null))
            assertTrue(stored.getBoolean("stickybannerenabled", false) && stored.getBoolean("interstitialonresume", false))
            // A false flag in the answer removes the stored key rather than storing false.
            assertFalse(stored.contains("splashscreenbannerenabled"))
            // notEnabled is 1 after this sync; it drops to 0 once notifications are turned off
            // below.
            assertEquals(1, stored.getInt("notEnabled", -1))

            // the page's language goes with the next sync; notifications turned off meanwhile reload the page
            shadowOf(Host.app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
            Host.navigate(activity, "https://www.webshop.example/it/?app=true")
            // The page path's language, it, reaches the next sync, which also reports pushenabled
            // "0" now that notifications are off.
            val claims = claims(servers.next("/updateusertagforappmobile")!!)
            assertEquals("it", claims["language"])
            assertEquals("0", claims["pushenabled"])
            // The reload is complete when the same URL is loaded again and notEnabled has become
            // 0.
            Host.pass(2000) { Host.loaded(activity) == "https://www.webshop.example/it/?app=true" }
            assertEquals("https://www.webshop.example/it/?app=true", Host.loaded(activity))
            assertEquals(0, stored.getInt("notEnabled", -1))
        }
    }

    @Test
    fun aZeroSampleRateDropsEveryReportAndFalseFlagsRemoveTheirs() {
        // android_sticky is seeded to show that only the flags the answer names are removed.
        Host.stored("stickybannerenabled" to true, "android_sticky" to "ca-app-pub-1/footer", "interstitialonresume" to true)
        Servers { path -> if (path.endsWith("updateusertagforappmobile")) """{"sampleRate":0,"stickybannerenabled":false,"interstitialonresume":false}""" else "{}" }.use { servers ->
            Host.launch()
            servers.next("/updateusertagforappmobile")!!
            // A sample rate of 0 leaves sampleRate null.
            Host.pass(2000) { Host.app.sampleRate == null }
            assertNull(Host.app.sampleRate)
            assertFalse(Host.app.globalShared.contains("stickybannerenabled") || Host.app.globalShared.contains("interstitialonresume"))
            assertEquals("ca-app-pub-1/footer", Host.app.globalShared.getString("android_sticky", null))
            // Clearing ensures the next call sees only requests sent after this point.
            servers.received.clear()
            Host.app.sentry.captureException(IllegalStateException("dropped"))
            // With a zero sample rate the captured exception sends no envelope within the short
            // wait given.
            assertNull(servers.next("/envelope/", 3))
        }
    }

    @Test
    fun anUnparsableAnswerIsReportedAndChangesNothing() {
        // Any path other than the sync answers "{}", so only the sync's answer fails to parse.
        Servers { path -> if (path.endsWith("updateusertagforappmobile")) "<html>busy</html>" else "{}" }.use { servers ->
            Host.launch()
            servers.next("/updateusertagforappmobile")!!
            val report = servers.next("/envelope/")!!
            // The error report carries the type and cat fields asserted here; the body is the
            // assertion message, for reading when the check fails.
            assertTrue(report.body, report.body.contains("\"type\":\"respnse body error\"") && report.body.contains("\"cat\":\"updateusertag\""))
            assertNull(Host.app.daBloccare)
            // Nothing from the answer is stored: apart from firstLoading, only notEnabled is in
            // the preferences.
            assertEquals(setOf("notEnabled"), Host.app.globalShared.all.keys - "firstLoading")
        }
    }
}
