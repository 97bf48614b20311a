// Stand-in for Huawei Push Kit's message service (com.huawei.hms.push), which no registry serves:
// a Service whose callbacks the push service would call; nothing delivers messages here.
package com.huawei.hms.push

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class HmsMessageService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onMessageReceived(message: RemoteMessage?) {}

    open fun onMessageSent(msgId: String) {}

    open fun onSendError(msgId: String, exception: Exception) {}

    open fun onNewToken(token: String) {}
}
