/*
 * Requests the user's current consent state from Google's User Messaging Platform when initialize
 * is called. Once the update succeeds, it lets the SDK decide whether to load and display the
 * consent form. Outcomes are only logged, so callers receive no signal about whether the form was
 * shown or whether consent was granted.
 */
package com.veldeto.playground

import android.app.Activity
import android.util.Log
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

class ConsentManager(private val activity: Activity) {

    /**
     * This must be assigned by initialize before any read. An earlier access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var consentInformation: ConsentInformation

    fun initialize() {
        consentInformation = UserMessagingPlatform.getConsentInformation(activity)

        // Built with default parameters, so no debug geography or age flags are set.
        val params = ConsentRequestParameters.Builder()
            .build()

        Log.d("Poki/CMP", "requestConsentInfoUpdate starting, status=${consentInformation.consentStatus}")

        // The form is attempted only from the success listener. If the update fails, it is logged
        // and no form is shown.
        consentInformation.requestConsentInfoUpdate(
            activity,
            params,
            ConsentInformation.OnConsentInfoUpdateSuccessListener {
                Log.d("Poki/CMP", "requestConsentInfoUpdate success, status=${consentInformation.consentStatus}, formAvailable=${consentInformation.isConsentFormAvailable}")
                // Automatically load and show the consent form if required
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
                    if (formError != null) {
                        Log.e("Poki/CMP", "loadAndShowConsentFormIfRequired error: ${formError.errorCode} ${formError.message}")
                    } else {
                        Log.d("Poki/CMP", "Consent form complete, status=${consentInformation.consentStatus}")
                    }
                }
            },
            ConsentInformation.OnConsentInfoUpdateFailureListener { formError ->
                Log.e("Poki/CMP", "requestConsentInfoUpdate error: ${formError.errorCode} ${formError.message}")
            }
        )
    }
}
