/*
 * Registers this app's notification channel whenever the messaging service is created, and takes
 * Firebase Cloud Messaging callbacks. Incoming message data is only logged here. Each new or
 * rotated token is handed to the Velnerel application instance.
 */
package it.velnerel.velnerel.Extensions

import android.app.NotificationChannel
import android.app.NotificationManager
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import it.velnerel.velnerel.Velnerel

class VelnerelNotificationExtension : FirebaseMessagingService() {

    companion object {
        const val CHANNEL_ID = "VelnerelChId"
        const val NOTIFICATION_ID = 101
    }

    override fun onCreate() {
        super.onCreate()
        // Creating a channel with an ID that already exists does not make a second channel, so
        // running this on every service start is harmless.
        val channel = NotificationChannel(CHANNEL_ID, "VelnerelNotifications", NotificationManager.IMPORTANCE_DEFAULT)
        channel.description = "Velnerel"

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        Log.i("----FCM----", message.data.toString())
    }

    override fun onNewToken(token: String) {
        Log.d("----FCM TOKEN----", "Refreshed token: $token")
        // Called whenever FCM issues or rotates the token, so Velnerel always holds the latest one.
        Velnerel.instance.FCMToken = token
    }

}
