/*
 * Tests HttpsAccountApi over an AccountTransport that logs each request as "method path token
 * body" and returns whatever reply currently holds. failure() sets the reply, runs one API call,
 * and casts the thrown exception to AccountFailure. A call that succeeds yields null, and then the
 * cast throws.
 */
package cn.dravitro.route.account

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HttpsAccountApiTest {
    private val sent = mutableListOf<String>()
    /**
     * By default every request gets 204 with an empty body.
     */
    private var reply = AccountResponse(204, ByteArray(0))
    private val api = HttpsAccountApi(object : AccountTransport {
        override fun execute(url: URL, method: String, token: String?, body: ByteArray): AccountResponse {
            sent += "$method ${url.path} $token ${String(body)}"
            return reply
        }
    })

    private fun failure(status: Int, body: ByteArray, call: suspend HttpsAccountApi.() -> Unit): AccountFailure {
        reply = AccountResponse(status, body)
        return runCatching { runBlocking { api.call() } }.exceptionOrNull() as AccountFailure
    }

    private fun failure(status: Int, body: String, call: suspend HttpsAccountApi.() -> Unit) = failure(status, body.toByteArray(), call)

    @Test
    fun statusCodes() {
        // A retryAfterSeconds of 7200 from the server comes back as 3600.
        failure(429, """{"error":{"code":"rate_limited","retryAfterSeconds":7200}}""") { policy() }.run {
            assertEquals(listOf("rate_limited", "429", "3600"), listOf(code, "$status", "$retryAfterSeconds"))
        }
        // A 401 is read as unauthorized even when the body is not JSON.
        failure(401, "<html>") { me("t") }.run { assertEquals("unauthorized 401", "$code $status") }
        assertEquals("当前暂不可领取试用。", failure(403, """{"error":{"code":"trial_unavailable"}}""") { claim("t") }.message)
        // Clearing endpoints answer 204, all others 200.
        assertEquals("protocol", failure(200, "{}") { logout("t", true) }.code)
        assertEquals("protocol", failure(201, """{"status":"ok"}""") { health() }.code)
        reply = AccountResponse(204, ByteArray(0))
        // With allDevices, logout posts to the logout-all path with the token and an empty object
        // as body.
        runBlocking { api.logout("t", allDevices = true) }
        assertEquals("POST /sport-api/v1/auth/logout-all t {}", sent.last())
    }

    @Test
    fun responseBodies() {
        // A valid body padded with 32 KiB of spaces is refused as unavailable, the same as a
        // cut-off body or invalid UTF-8.
        assertEquals("unavailable", failure(200, """{"status":"ok"}""" + " ".repeat(32 * 1024)) { health() }.code)
        assertEquals("unavailable", failure(200, """{"status":""") { health() }.code)
        assertEquals("unavailable", failure(200, byteArrayOf('{'.code.toByte(), 0xff.toByte(), '}'.code.toByte())) { health() }.code)
        val json = """{"accountEnabled":true,"trialEnabled":true,"freeBeta":false,"trialDays":7,"termsVersion":"v","privacyVersion":"v"}"""
        // Only trialDays contains 7, so it becomes 7.5, and a fractional day count is a protocol
        // failure.
        assertEquals("protocol", failure(200, json.replace("7", "7.5")) { policy() }.code)
        reply = AccountResponse(200, json.toByteArray())
        val policy = runBlocking { api.policy() }
        assertEquals(AccountPolicy(true, true, false, 7, "v", "v"), policy)
        val receipt = """{"sent":true,"retryAfterSeconds":0,"expiresInSeconds":600}"""
        // A receipt with retryAfterSeconds 0 is refused as protocol.
        assertEquals("protocol", failure(200, receipt) { sendCode("a@example.com", CodePurpose.DELETE, policy, "t") }.code)
        // A delete code request carries the token, purpose delete, and both legal versions from
        // the policy.
        assertEquals("""POST /sport-api/v1/auth/code t {"email":"a@example.com","purpose":"delete","termsVersion":"v","privacyVersion":"v"}""", sent.last())
    }
}
