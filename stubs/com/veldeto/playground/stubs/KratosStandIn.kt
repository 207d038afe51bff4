// Stand-in for the Kratos auth server behind KRATOS_BASE: a small working server on 127.0.0.1 that
// runs the browser login flow with a Google ID token (init, flow, OIDC login) and nothing more.
package com.veldeto.playground.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class KratosStandIn : AutoCloseable {

    private class Reply(val code: Int, val body: JSONObject? = null, val headers: Map<String, String> = emptyMap())

    /** Flow id to the CSRF token that the flow's cookie and form carry. */
    private val flows = ConcurrentHashMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/self-service/login") { exchange ->
            val reply = try {
                handle(exchange)
            } catch (e: Exception) {
                error(400, "Bad Request", e.message ?: "$e")
            }
            reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            val bytes = reply.body?.toString()?.toByteArray() ?: ByteArray(0)
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(reply.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange): Reply {
        val query = exchange.requestURI.query.orEmpty().split("&")
            .associate { it.substringBefore("=") to it.substringAfter("=", "") }
        return when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
            "GET /self-service/login/browser" -> {
                val flowId = UUID.randomUUID().toString()
                val csrfToken = UUID.randomUUID().toString()
                // Flows here stay until a login succeeds and never expire, unlike Kratos, which
                // gives each flow a configured lifespan.
                flows[flowId] = csrfToken
                Reply(303, headers = mapOf(
                    "Location" to "$baseUrl/login?flow=$flowId",
                    "Set-Cookie" to "csrf_token=$csrfToken; Path=/; HttpOnly",
                ))
            }
            "GET /self-service/login/flows" -> withFlow(exchange, query["id"]) { flowId, csrfToken ->
                val csrfNode = JSONObject().put("type", "input").put("group", "default").put("attributes",
                    JSONObject().put("name", "csrf_token").put("type", "hidden").put("value", csrfToken))
                Reply(200, JSONObject().put("id", flowId).put("type", "browser").put("ui", JSONObject()
                    .put("action", "$baseUrl/self-service/login?flow=$flowId")
                    .put("method", "POST")
                    .put("nodes", JSONArray().put(csrfNode))))
            }
            "POST /self-service/login" -> withFlow(exchange, query["flow"]) { flowId, csrfToken ->
                val body = JSONObject(exchange.requestBody.reader().readText())
                if (body.optString("csrf_token") != csrfToken) {
                    return@withFlow error(403, "Forbidden", "The CSRF token is missing or does not match")
                }
                if (body.optString("method") != "oidc" || body.optString("provider") != "google") {
                    return@withFlow error(400, "Bad Request", "Only the oidc method with provider google is served")
                }
                // The token's claims are only decoded, with no signature, issuer, audience or
                // expiry check, whereas Kratos verifies an ID token before trusting its subject.
                val claims = idTokenClaims(body.optString("id_token"))
                if (claims?.optString("sub").isNullOrEmpty() ||
                    (body.has("id_token_nonce") && claims?.optString("nonce") != body.getString("id_token_nonce"))
                ) {
                    return@withFlow error(400, "Bad Request", "The id_token is invalid or its nonce does not match")
                }
                flows.remove(flowId)
                val identity = JSONObject().put("id", claims!!.getString("sub"))
                    .put("traits", JSONObject().put("email", claims.optString("email")))
                Reply(200, JSONObject().put("session", JSONObject().put("active", true).put("identity", identity)),
                    mapOf("Set-Cookie" to "poki_auth=${UUID.randomUUID()}; Path=/; HttpOnly; SameSite=Lax"))
            }
            else -> error(404, "Not Found", "The requested resource could not be found")
        }
    }

    /** Finds the flow and checks that the request carries its CSRF cookie. */
    private fun withFlow(exchange: HttpExchange, flowId: String?, then: (String, String) -> Reply): Reply {
        val csrfToken = flowId?.let { flows[it] }
            ?: return error(404, "Not Found", "The login flow could not be found")
        val cookies = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }
            .associate { it.trim().substringBefore("=") to it.substringAfter("=", "") }
        if (cookies["csrf_token"] != csrfToken) {
            return error(403, "Forbidden", "The CSRF cookie is missing or does not match")
        }
        return then(flowId, csrfToken)
    }

    private fun idTokenClaims(idToken: String): JSONObject? {
        val parts = idToken.split(".")
        if (parts.size != 3) return null
        return runCatching { JSONObject(String(Base64.getUrlDecoder().decode(parts[1]))) }.getOrNull()
    }

    private fun error(code: Int, status: String, reason: String) =
        Reply(code, JSONObject().put("error", JSONObject().put("code", code).put("status", status).put("reason", reason)))
}
