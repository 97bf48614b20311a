/*
 * Handles HMS push callbacks for received messages, send results, send errors and token refreshes,
 * and only writes an info log line for each under one shared tag.
 */
package it.velnerel.velnerel.flavored

import android.util.Log
import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage

class VelnerelHmsMessageService : HmsMessageService() {

    private val TAG : String = "VelnerelHMSPush"

    /**
     * The message may be null, and its contents are never read; only the arrival is logged.
     */
    override fun onMessageReceived(message: RemoteMessage?) {
        Log.i(TAG, "onMessageReceived is called")
    }

    override fun onMessageSent(msgId: String) {
        Log.i(TAG, "onMessageSent called, Message id:" + msgId)
    }

    override fun onSendError(msgId: String, exception: Exception) {
        Log.i(TAG, "onSendError called, message id:" + msgId + ", ErrCode:")
    }

    override fun onNewToken(token: String) {
        // The push token is not written to the log
        Log.i(TAG, "received refresh token")
    }
}
