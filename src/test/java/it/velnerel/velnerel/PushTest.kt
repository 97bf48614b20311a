/*
 * Creates the two push services the way the system does from the manifest and calls their
 * callbacks directly. The Firebase service must create its notification channel on create, keep a
 * new token in Host.app.FCMToken, and log message data under its tag. The HMS service must log
 * each of its four callbacks once, and the token must never show up in that log.
 */
package it.velnerel.velnerel

import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import it.velnerel.velnerel.Extensions.VelnerelNotificationExtension
import it.velnerel.velnerel.flavored.VelnerelHmsMessageService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The push services, created as the system creates them from the manifest. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    @Test
    fun firebasePushMakesItsChannelKeepsTheTokenAndLogsData() {
        val service = Robolectric.buildService(VelnerelNotificationExtension::class.java).create().get()
        val channel = Host.app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(VelnerelNotificationExtension.CHANNEL_ID)
        assertNotNull(channel)
        service.onNewToken("fcm-token-1")
        assertEquals("fcm-token-1", Host.app.FCMToken)
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("campaign", "winter") }))
        // The data map is logged in Map.toString form, as key=value pairs inside braces.
        assertEquals("{campaign=winter}", ShadowLog.getLogsForTag("----FCM----").last().msg)
    }

    @Test
    fun huaweiPushLogsItsCallbacksButNotTheToken() {
        val service = Robolectric.buildService(VelnerelHmsMessageService::class.java).create().get()
        service.onMessageReceived(null)
        service.onMessageSent("m-1")
        service.onSendError("m-2", Exception("down"))
        service.onNewToken("hms-secret")
        val logged = ShadowLog.getLogsForTag("VelnerelHMSPush").map { it.msg }
        // There are four entries, one per callback in the order called, so index 1 is the
        // onMessageSent line.
        assertEquals(4, logged.size)
        assertEquals("onMessageSent called, Message id:m-1", logged[1])
        assertFalse(logged.any { it.contains("hms-secret") })
    }
}
