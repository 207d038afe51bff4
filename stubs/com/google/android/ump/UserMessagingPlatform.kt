// Stand-in for Google's User Messaging Platform, which no registry serves: only the members the app
// calls. The consent form is answered at once, as a user who gives consent would.
package com.google.android.ump

import android.app.Activity
import android.content.Context
import java.util.WeakHashMap

class FormError(val errorCode: Int, val message: String)

class ConsentRequestParameters private constructor() {
    class Builder {
        fun build() = ConsentRequestParameters()
    }
}

class ConsentInformation internal constructor() {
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
        fun onConsentInfoUpdateFailure(formError: FormError)
    }

    var consentStatus = ConsentStatus.UNKNOWN
        internal set
    var isConsentFormAvailable = false
        private set

    /** The stand-in's region always asks for consent, and its form is always available. */
    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener,
    ) {
        if (consentStatus == ConsentStatus.UNKNOWN) consentStatus = ConsentStatus.REQUIRED
        isConsentFormAvailable = true
        onSuccess.onConsentInfoUpdateSuccess()
    }
}

fun interface OnConsentFormDismissedListener {
    fun onConsentFormDismissed(formError: FormError?)
}

object UserMessagingPlatform {
    private val consentInformation = WeakHashMap<Context, ConsentInformation>()

    /** One ConsentInformation per app. */
    @Synchronized
    fun getConsentInformation(context: Context): ConsentInformation =
        consentInformation.getOrPut(context.applicationContext) { ConsentInformation() }

    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: OnConsentFormDismissedListener) {
        val info = getConsentInformation(activity)
        if (info.consentStatus == ConsentInformation.ConsentStatus.REQUIRED) {
            info.consentStatus = ConsentInformation.ConsentStatus.OBTAINED
        }
        listener.onConsentFormDismissed(null)
    }
}
