/*
 * Signs a user in with a Google ID token from Credential Manager, trades that token for a session
 * cookie by driving an auth server's browser login flow over OkHttp, and hands the cookie to the
 * WebView. handleGoogleAuthUrl runs on the activity's lifecycle scope: it asks for the credential,
 * moves the HTTP exchange to the IO dispatcher, then writes the cookie into the shared
 * CookieManager and reloads the site. kratosBrowserSignIn makes blocking calls in a fixed order
 * (flow init, flow fetch, form submission) that share one cookie store per call. Any failure other
 * than the user cancelling opens the original URL in an external app.
 */
@file:JvmName("GoogleSignInInterfaceKt")

package com.veldeto.playground

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.lifecycle.lifecycleScope
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Read on each access, so a system property set at runtime overrides the default base URL for the
 * next sign-in.
 */
internal val KRATOS_BASE: String get() = System.getProperty("playground.kratos.base", "https://auth.games.example")
internal const val RETURN_TO = "https://games.example/"

class GoogleSignInInterface(
    private val activity: ComponentActivity,
    private val webView: WebView,
) {
    private val credentialManager = CredentialManager.create(activity)
    /**
     * Base client; each sign-in derives its own client from it through newBuilder, which leaves
     * this client's settings unchanged.
     */
    private val httpClient = OkHttpClient()

    fun handleGoogleAuthUrl(url: Uri) {
        // A missing nonce becomes the empty string, which both the Google option and the login
        // body treat as no nonce and simply leave out.
        val nonce = url.getQueryParameter("nonce") ?: ""
        activity.lifecycleScope.launch {
            try {
                val googleIdOption =
                    GetSignInWithGoogleOption.Builder(
                        activity.getString(R.string.google_web_client_id),
                    ).apply {
                            if (nonce.isNotEmpty()) setNonce(nonce)
                        }.build()

                val request =
                    GetCredentialRequest
                        .Builder()
                        .addCredentialOption(googleIdOption)
                        .build()

                // Suspends while the account picker is shown; if the user dismisses it,
                // GetCredentialCancellationException is thrown and caught below with only a log
                // line.
                val result = credentialManager.getCredential(activity, request)
                // Reads the returned credential data as a Google ID token; data that doesn't parse
                // as one throws and takes the generic failure path.
                val credential = GoogleIdTokenCredential.createFrom(result.credential.data)

                // Call Kratos browser flow API on a background thread (impersonates browser)
                val cookie =
                    withContext(Dispatchers.IO) {
                        // The same nonce given to Google is sent on to the server with the token.
                        kratosBrowserSignIn(credential.idToken, nonce)
                    }

                // Inject the session cookie into WebView and navigate to the home page
                val cookieManager = CookieManager.getInstance()
                // The whole Set-Cookie value is passed as-is, so attributes such as Path or
                // Expires that it carries apply inside the WebView.
                cookieManager.setCookie("https://games.example", cookie)
                // Writes the cookie store to persistent storage so the session outlives the
                // process.
                cookieManager.flush()
                webView.loadUrl("https://games.example/")
            } catch (e: GetCredentialCancellationException) {
                Log.d("Playground/GoogleSignIn", "User cancelled")
            } catch (e: Exception) {
                // Once the activity is destroyed its scope is cancelled, and the sign-in ends here
                // whatever failed, with no fallback.
                ensureActive()
                Log.e("Playground/GoogleSignIn", "Native sign-in failed, falling back to browser", e)
                // Hands the original URL to whatever app handles ACTION_VIEW so the user can still
                // sign in there.
                activity.startActivity(Intent(Intent.ACTION_VIEW, url))
            }
        }
    }

    /**
     * Performs the Kratos browser login flow and OIDC submission,
     * returning the poki_auth Set-Cookie value.
     */
    private fun kratosBrowserSignIn(idToken: String, nonce: String): String {
        // In-memory cookie store keyed by host.
        val cookieStore = mutableMapOf<String, MutableList<Cookie>>()
        // Redirects are off so the init response's Location header, which holds the flow ID, can
        // be read directly; the cookie jar keeps cookies from earlier steps and sends them back on
        // later requests to the same host.
        val client =
            httpClient.newBuilder()
                .followRedirects(false)
                .cookieJar(object : CookieJar {
                    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                        // Cookies are appended and never replaced, and are matched by host alone,
                        // with no check of path, domain or expiry.
                        cookieStore.getOrPut(url.host) { mutableListOf() }.addAll(cookies)
                    }
                    override fun loadForRequest(url: HttpUrl): List<Cookie> =
                        cookieStore[url.host] ?: emptyList()
                })
                .build()

        // 1. Initialize browser flow — get the flow URL from the Location header
        val initRequest =
            Request.Builder()
                .url("$KRATOS_BASE/self-service/login/browser?return_to=${Uri.encode(RETURN_TO)}")
                .build()
        // Only the headers are used, so the body is closed at once to release the connection.
        val initResponse = client.newCall(initRequest).execute().also { it.body?.close() }

        Log.d("Playground/GoogleSignIn", "Browser flow init: ${initResponse.code}")

        // For example, a Location of .../login?flow=abc gives flowId abc; a missing header or
        // parameter aborts the sign-in with an exception.
        val location =
            initResponse.header("Location")
                ?: error("No Location from browser flow init")
        val flowId =
            Uri.parse(location).getQueryParameter("flow")
                ?: error("No flow ID in Location: $location")

        // 2. Fetch the browser flow; its JSON has the UI nodes and the action URL
        val flowRequest =
            Request.Builder()
                .url("$KRATOS_BASE/self-service/login/flows?id=$flowId")
                .header("Accept", "application/json")
                .build()
        val flowResponse = client.newCall(flowRequest).execute()
        // The body is read before the status check, so a failed response is still consumed; a null
        // body throws here.
        val flowBody = flowResponse.body!!.string()
        Log.d("Playground/GoogleSignIn", "Browser flow details: ${flowResponse.code}")

        check(flowResponse.isSuccessful) { "Failed to get browser flow: ${flowResponse.code}" }

        val flowData = JSONObject(flowBody)

        // Extract csrf_token and action URL from the flow's UI
        val nodes = flowData.getJSONObject("ui").getJSONArray("nodes")
        val allNodes = (0 until nodes.length()).map { nodes.getJSONObject(it) }
        val csrfNode =
            allNodes.firstOrNull {
                // A node with no attributes object throws here rather than being skipped.
                it.getJSONObject("attributes").optString("name") == "csrf_token"
            }
        // With no csrf_token node the token stays empty and is left out of the submitted body.
        val csrfToken = csrfNode?.getJSONObject("attributes")?.optString("value") ?: ""
        // The form is posted to the action URL the server gave in the flow, not to a URL built
        // here.
        val actionUrl = flowData.getJSONObject("ui").getString("action")

        Log.d(
            "Playground/GoogleSignIn",
            "actionUrl=$actionUrl",
        )

        // 3. Submit OIDC with id_token + csrf_token
        val loginBody =
            JSONObject()
                .apply {
                    put("method", "oidc")
                    put("provider", "google")
                    put("id_token", idToken)
                    if (nonce.isNotEmpty()) put("id_token_nonce", nonce)
                    if (csrfToken.isNotEmpty()) put("csrf_token", csrfToken)
                }.toString()

        val loginRequest =
            Request.Builder()
                .url(actionUrl)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .post(loginBody.toRequestBody("application/json".toMediaType()))
                .build()

        val loginResponse = client.newCall(loginRequest).execute()
        // Read before the status check so the failure message can include the server's reply.
        val responseBody = loginResponse.body!!.string()
        Log.d("Playground/GoogleSignIn", "Browser login: ${loginResponse.code}")

        val allCookies = loginResponse.headers("Set-Cookie")
        Log.d("Playground/GoogleSignIn", "Set-Cookie count=${allCookies.size}")

        check(loginResponse.isSuccessful) {
            "Browser login failed: ${loginResponse.code} body=$responseBody"
        }

        // Returns the full header value, attributes included, of the first cookie with that name;
        // any others are ignored.
        return allCookies.firstOrNull { it.startsWith("poki_auth=") }
            ?: error("No poki_auth cookie in response. Cookies: $allCookies")
    }
}
