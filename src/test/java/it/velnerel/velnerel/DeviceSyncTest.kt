package it.velnerel.velnerel

import io.jsonwebtoken.Jwts
import it.velnerel.velnerel.Extensions.VelnerelUtils
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class DeviceSyncTest {
    @After
    fun close() = Host.close()

    @Test
    fun theSyncSendsTheDeviceAndAppliesTheAnswer() {
        Host.stored("cookieLogin" to "abc")
        Servers { """{"customwebviewfilter":["ads.example"],"fbpermission":["email"],"sampleRate":0.3,
            "isInfoLogEnabled":true,"stickybannerenabled":true,"android_sticky":"ca-app-pub-1/footer",
            "splashscreenbannerenabled":false,"interstitialonresume":true,"android_interstitial":"ca-app-pub-1/inter"}""" }.use { servers ->
            Host.launch()
            val sync = servers.next("/updateusertagforappmobile")!!
            val key = sync.field("key")!!
            val checksum = sync.field("checksum")!!
            assertEquals(VelnerelUtils.hashString("MD5", "${key.toLong() * 666}YOUR_CHECKSUM_SALT"), checksum)
            assertEquals("4.1.1", sync.field("version"))
            assertEquals("abc", sync.field("cookieLogin"))
            val claims = Jwts.parser().verifyWith(SecretKeySpec(checksum.lowercase().toByteArray(), "HmacSHA256")).build()
                .parseSignedClaims(sync.field("deviceData")).payload
            assertEquals(VelnerelUtils.getHWID(Host.app), claims["hwid"])
            assertEquals("Android", claims["deviceos"])
            Host.pass(2000) { Host.app.daBloccare != null }
            assertEquals("ads.example", Host.app.daBloccare!!.getString(0))
            assertEquals(listOf("email"), Host.app.fbPermission)
        }
    }
}
