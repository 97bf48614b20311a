// Stand-in for Google's User Messaging Platform (com.google.android.ump), which no registry serves.
// Plain consent: REQUIRED with a form available until the form has been shown and dismissed once,
// then OBTAINED, kept for the install. Answers come later on the main thread, as the real SDK's do.
package com.google.android.ump

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper

class FormError(val errorCode: Int, val message: String)

class ConsentRequestParameters private constructor() {
    class Builder {
        fun setTagForUnderAgeOfConsent(tagForUnderAgeOfConsent: Boolean) = this
        fun build() = ConsentRequestParameters()
    }
}

class ConsentInformation internal constructor(private val context: Context) {
    object ConsentStatus {
        const val UNKNOWN = 0
        const val NOT_REQUIRED = 1
        const val REQUIRED = 2
        const val OBTAINED = 3
    }

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(error: FormError)
    }

    internal val prefs get() = context.getSharedPreferences("ump_consent", Context.MODE_PRIVATE)

    val consentStatus: Int
        get() = if (prefs.getBoolean("obtained", false)) ConsentStatus.OBTAINED else ConsentStatus.REQUIRED

    /** The form stays available after consent, as a configured form does. */
    val isConsentFormAvailable = true

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener
    ) {
        Handler(Looper.getMainLooper()).post { onSuccess.onConsentInfoUpdateSuccess() }
    }
}

class ConsentForm internal constructor(private val information: ConsentInformation) {
    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(error: FormError?)
    }

    /** A plain dialog; dismissing it records the consent. */
    fun show(activity: Activity, onDismissed: OnConsentFormDismissedListener) {
        AlertDialog.Builder(activity)
            .setMessage("This app and its partners use your data to show you ads.")
            .setPositiveButton("Consent") { _, _ -> }
            .setOnDismissListener {
                information.prefs.edit().putBoolean("obtained", true).commit()
                onDismissed.onConsentFormDismissed(null)
            }
            .show()
    }
}

object UserMessagingPlatform {
    fun interface OnConsentFormLoadSuccessListener {
        fun onConsentFormLoadSuccess(form: ConsentForm)
    }

    fun interface OnConsentFormLoadFailureListener {
        fun onConsentFormLoadFailure(error: FormError)
    }

    @JvmStatic
    fun getConsentInformation(context: Context) = ConsentInformation(context.applicationContext)

    @JvmStatic
    fun loadConsentForm(
        context: Context,
        onSuccess: OnConsentFormLoadSuccessListener,
        onFailure: OnConsentFormLoadFailureListener
    ) {
        val form = ConsentForm(getConsentInformation(context))
        Handler(Looper.getMainLooper()).post { onSuccess.onConsentFormLoadSuccess(form) }
    }
}
