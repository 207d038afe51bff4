// Stand-in for the phone's Google account picker: a Credential Manager provider that answers a
// Sign in with Google request at once, as a user who picks their one account would. The ID token
// is JWT-shaped (unsigned) and carries a subject, the client id and the request's nonce.
package com.veldeto.playground.stubs

import android.content.Context
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.json.JSONObject

class AccountPickerProvider(context: Context) : CredentialProvider {

    companion object {
        private const val ACCOUNT = "player@example.com"
        private const val SUBJECT = "100000000000000000001"
    }

    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        // Only the Sign in with Google option is served; a GetGoogleIdOption request gets
        // NoCredentialException here, whereas Google's own provider answers it too.
        val option = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().firstOrNull()
        if (option == null) {
            executor.execute { callback.onError(NoCredentialException("No Google account option")) }
            return
        }
        // No exp or iat claims are set, unlike Google ID tokens, which always carry an expiry and
        // an issue time.
        val claims = JSONObject()
            .put("iss", "https://accounts.google.com")
            .put("sub", SUBJECT)
            .put("aud", option.serverClientId)
            .put("email", ACCOUNT)
        option.nonce?.let { claims.put("nonce", it) }
        val header = JSONObject().put("alg", "none").put("typ", "JWT")
        val idToken = "${base64Url(header)}.${base64Url(claims)}."
        val credential = GoogleIdTokenCredential.Builder().setId(ACCOUNT).setIdToken(idToken).build()
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    private fun base64Url(json: JSONObject) =
        Base64.encodeToString(json.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("Sign-in only")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }
}
