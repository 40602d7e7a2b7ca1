/*
 * Calls the account service over HTTPS and turns its JSON answers into account types. Each public
 * operation goes through request, which builds the URL from the protocol base and sends it on the
 * IO dispatcher through the injected transport. request then checks the body size, the status and
 * the UTF-8 encoding, and reports other failures as AccountFailure. The text, flag and number
 * readers check each field and reject wrong types or out-of-range values as a protocol failure.
 */
package cn.dravitro.route.account

import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal class HttpsAccountApi(
    private val transport: AccountTransport = HttpsAccountTransport(),
) : AccountApi {
    private suspend fun request(path: String, token: String? = null, body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        // The catches pass cancellation and AccountFailure through unchanged, so coroutine
        // cancellation still propagates. Every other exception becomes unavailable.
        try {
            val url = URL(AccountProtocol.BASE + path)
            AccountProtocol.validate(url)
            val post = if (body == null) null else body.toString().toByteArray(Charsets.UTF_8)
            // Any body, even an empty object, makes the call a POST. A null body sends a GET with
            // an empty byte array.
            val response = transport.execute(url, if (post == null) "GET" else "POST", token, post ?: ByteArray(0))
            // An oversized body fails require, and the generic catch turns that into unavailable.
            require(response.body.size <= AccountProtocol.MAX_RESPONSE)
            // A 401 is thrown before the body is decoded, so a malformed error body cannot replace
            // it.
            if (response.status == 401) throw AccountFailure("unauthorized", response.status)
            // Malformed UTF-8 raises a decoding error instead of being replaced, so it ends as
            // unavailable. An empty body becomes an empty object.
            val json = if (response.body.isEmpty()) JSONObject()
            else JSONObject(Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(response.body)).toString())
            if (response.status !in 200..299) {
                val error = json.optJSONObject("error")
                val code = if (response.status == 401) "unauthorized" else error?.optString("code", null) ?: "unavailable"
                // The retry hint is clamped: 7200 becomes 3600, and a missing or negative value
                // becomes 0.
                val retry = error?.optInt("retryAfterSeconds", 0)?.coerceIn(0, 3600) ?: 0
                throw AccountFailure(code, response.status, retry)
            }
            // Endpoints that clear state answer with 204 No Content, all others with 200.
            val clear = path in listOf("auth/logout", "auth/logout-all", "account/delete")
            // && binds tighter than ||, so logout answered with 200, or me answered with 204, is a
            // protocol failure.
            if (clear && response.status != 204 || !clear && response.status != 200) throw AccountFailure("protocol")
            json
        } catch (failure: CancellationException) { throw failure }
        catch (failure: AccountFailure) { throw failure }
        catch (_: Exception) { throw AccountFailure("unavailable") }
    }

    /**
     * The value must be a string of 1 to 512 characters; an empty string or a non-string fails.
     */
    private fun text(json: JSONObject, key: String): String = (json.get(key) as? String)?.takeIf { it.length in 1..512 } ?: throw AccountFailure("protocol")
    private fun flag(json: JSONObject, key: String): Boolean = json.get(key) as? Boolean ?: throw AccountFailure("protocol")
    /**
     * Only a value parsed as Int in 1..86_400 passes; for example, 0 or 90000 throws protocol.
     */
    private fun number(json: JSONObject, key: String): Int = (json.get(key) as? Int)?.takeIf { it in 1..86_400 } ?: throw AccountFailure("protocol")
    private fun profile(json: JSONObject): AccountProfile {
        val user = json.getJSONObject("user")
        val trial = json.getJSONObject("trial")
        val status = text(trial, "status")
        require(status in listOf("not_claimed", "active", "expired"))
        // A JSON null date maps to null, while a present date must pass text.
        fun optional(key: String) = if (trial.isNull(key)) null else text(trial, key)
        return AccountProfile(AccountUser(text(user, "id"), text(user, "email"), text(user, "createdAt")), AccountTrial(status, optional("startsAt"), optional("endsAt")))
    }

    override suspend fun health(): Boolean = text(request("health"), "status") == "ok"

    override suspend fun policy(): AccountPolicy {
        val json = request("policy")
        return AccountPolicy(flag(json, "accountEnabled"), flag(json, "trialEnabled"), flag(json, "freeBeta"), number(json, "trialDays"), text(json, "termsVersion"), text(json, "privacyVersion"))
    }

    override suspend fun sendCode(email: String, purpose: CodePurpose, policy: AccountPolicy, token: String?): AccountCodeReceipt {
        val body = JSONObject().put("email", AccountProtocol.email(email)).put("purpose", purpose.wire).put("termsVersion", policy.termsVersion).put("privacyVersion", policy.privacyVersion)
        val json = request("auth/code", token, body)
        require(flag(json, "sent"))
        return AccountCodeReceipt(number(json, "retryAfterSeconds"), number(json, "expiresInSeconds"))
    }

    override suspend fun verify(email: String, code: String): AccountLogin {
        // The code must be exactly six digits before any request is sent.
        require(code.matches(Regex("[0-9]{6}")))
        val json = request("auth/verify", body = JSONObject().put("email", AccountProtocol.email(email)).put("code", code))
        return AccountLogin(text(json, "token"), text(json, "expiresAt"), profile(json))
    }

    override suspend fun me(token: String): AccountProfile = profile(request("me", token))
    /**
     * The empty object body forces a POST.
     */
    override suspend fun claim(token: String): AccountProfile = profile(request("trial/claim", token, JSONObject()))
    override suspend fun logout(token: String, allDevices: Boolean) { request(if (allDevices) "auth/logout-all" else "auth/logout", token, JSONObject()) }
    override suspend fun delete(token: String, code: String) {
        require(code.matches(Regex("[0-9]{6}")))
        request("account/delete", token, JSONObject().put("code", code))
    }
}
