/*
 * Tests AccountController by running it on an Unconfined scope, so each coroutine it launches runs
 * inline until it suspends on a reply that the test holds back. FakeApi answers calls by name from
 * replies the test has scripted, or else from fixed defaults, and logs every call as a
 * space-joined string for the assertions to match. FakeVault keeps a single token and throws
 * IOException while broken is set. Each test reads the controller's clock through a mutable field,
 * calls open() first, and checks controller.state after each step.
 */
package cn.dravitro.route.account

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AccountControllerTest {
    /**
     * Positional fields, in the order of the policy JSON in HttpsAccountApiTest: account and trial
     * enabled, no free beta, 7 trial days, and both legal versions set to the controller's own
     * constant.
     */
    private val policy = AccountPolicy(true, true, false, 7, AccountController.LEGAL_VERSION, AccountController.LEGAL_VERSION)
    private val profile = AccountProfile(AccountUser("u", "a@example.com", "2026-01-01"), AccountTrial("not_claimed", null, null))
    /**
     * The controller reads this field through the lambda below, so adding to it moves time forward
     * for cooldown checks.
     */
    private var clock = 1_000_000L
    private val api = FakeApi()
    private val vault = FakeVault()
    /**
     * With Dispatchers.Unconfined, work launched by a call has already run up to its first
     * suspension when the call returns.
     */
    private val controller = AccountController(api, vault, CoroutineScope(Dispatchers.Unconfined)) { clock }
    /**
     * A getter, so each use reads the latest state snapshot and not one captured at construction.
     */
    private val state get() = controller.state.value

    /**
     * Sets safety before opening, and does so on every call, including reopenings.
     */
    private fun open() = controller.run { updateSafety(allowed = true, localReady = true); open() }

    @Test
    fun staleResultsAreDroppedAfterClose() {
        // Holding verify leaves login suspended, so its result only arrives after close().
        val verify = api.hold("verify")
        open()
        controller.sendLoginCode("a@example.com", true)
        controller.login("a@example.com", "123456", true)
        controller.close()
        // Completing the reply resumes the suspended login inline, after the controller has
        // already closed.
        verify.complete(AccountLogin("t1", "later", profile))
        // The token issued after the close is revoked, never stored.
        assertNull(vault.token)
        assertEquals("logout t1 false", api.calls.last())
        assertNull(state.profile)

        // Second case: with a stored token, opening calls me, and that reply is held until after
        // close().
        vault.token = "t0"
        val me = api.hold("me")
        open()
        controller.close()
        me.complete(profile)
        assertNull(state.profile)
        // busy is cleared even though the late profile is dropped.
        assertFalse(state.busy)
    }

    @Test
    fun cooldownFollowsTheServer() {
        open()
        // The recorded call shows the address trimmed and lowercased, purpose login, and no token.
        controller.sendLoginCode(" A@Example.com ", true)
        assertEquals("code a@example.com login null", api.calls.last())
        // The default receipt gives a 60 s retry: 1_000_000 + 60_000.
        assertEquals(clock + 60_000, state.retryAtMillis)
        // At 59_999 ms the cooldown still runs, so this send never reaches the API.
        clock += 59_999
        controller.sendLoginCode("a@example.com", true)
        // At exactly 60_000 ms the send goes through. The scripted 429 with 30 s then sets the
        // next retry to now + 30_000.
        clock += 1
        api.answer("code", AccountFailure("rate_limited", 429, 30))
        controller.sendLoginCode("a@example.com", true)
        // Only the first and third sends were recorded.
        assertEquals(2, api.calls.count { it.startsWith("code") })
        assertEquals(clock + 30_000, state.retryAtMillis)
        assertEquals("请求较多，请稍后重试。", state.message)
        clock += 30_000
        // Neither a send with false as the last argument nor an address without '@' reaches the
        // API.
        controller.sendLoginCode("a@example.com", false)
        controller.sendLoginCode("no address", true)
        assertEquals("请输入有效的邮箱地址。", state.message)
        assertEquals(2, api.calls.count { it.startsWith("code") })
    }

    @Test
    fun unauthorizedEndsTheLogin() {
        vault.token = "t0"
        // A 401 from me while opening clears the stored token and leaves nothing pending.
        api.answer("me", AccountFailure("unauthorized", 401))
        open()
        assertNull(vault.token)
        assertEquals("登录已过期，请重新验证邮箱。", state.message)
        assertFalse(state.pending)

        // After close and reopen with a fresh token, me gets the default profile.
        vault.token = "t0"
        controller.close()
        open()
        assertEquals(profile, state.profile)
        // logout answers 401 while the vault cannot clear, so the token cannot be removed.
        api.answer("logout", AccountFailure("unauthorized", 401))
        vault.broken = true
        controller.logout(allDevices = true)
        // The profile is hidden, but the credential that could not be removed stays pending.
        assertNull(state.profile)
        assertTrue(state.pending)
        assertEquals("登录已过期，但无法清除本机凭据，请重试退出。", state.message)
        // A local logout fails again while the vault is still broken, and succeeds once it works.
        controller.logoutLocal()
        assertEquals("无法清除本机凭据，请重试。", state.message)
        vault.broken = false
        controller.logoutLocal()
        assertNull(vault.token)
        assertFalse(state.pending)
    }

    @Test
    fun unconfirmedStateKeepsTheCredential() {
        vault.token = "t0"
        // A vault read that throws during open leaves the state unconfirmed, with the storage
        // failure message.
        vault.broken = true
        open()
        assertTrue(state.unconfirmed)
        assertEquals(AccountFailure("storage").message, state.message)
        vault.broken = false
        // The next opening reads the vault again.
        open()
        assertEquals(profile, state.profile)
        // A failed server logout keeps both the unconfirmed state and the stored token.
        api.answer("logout", IOException("offline"))
        controller.logout()
        assertTrue(state.unconfirmed)
        assertEquals("t0", vault.token)
        // A deletion cannot begin while the state is unconfirmed.
        controller.beginDelete()
        assertFalse(state.deletion)
    }

    @Test
    fun aLoginThatCannotBeStoredIsRevokedAndSaysSo() {
        open()
        // Broken after open, so the read during open succeeds and only the write after login
        // fails. The issued t1 is then revoked.
        vault.broken = true
        controller.sendLoginCode("a@example.com", true)
        controller.login("a@example.com", "123456", true)
        assertEquals("身份已验证，但无法写入本机安全存储；请确认系统安全锁屏存在后重试。", state.message)
        assertEquals("logout t1 false", api.calls.last())
        assertNull(state.profile)
        assertFalse(state.busy)
    }

    private inner class FakeApi : AccountApi {
        val calls = mutableListOf<String>()
        /**
         * One reply per call name. call() removes it, so each scripted reply answers only one
         * call.
         */
        private val replies = HashMap<String, CompletableDeferred<Any>>()

        /**
         * Replaces any reply already held under that name.
         */
        fun hold(name: String) = CompletableDeferred<Any>().also { replies[name] = it }
        fun answer(name: String, reply: Any) = hold(name).complete(reply)

        @Suppress("UNCHECKED_CAST")
        private suspend fun <T> call(name: String, vararg args: Any?, default: () -> Any): T {
            calls += listOf(name, *args).joinToString(" ")
            val reply = replies.remove(name)?.await() ?: default()
            if (reply is Exception) throw reply
            return reply as T
        }

        /**
         * health is answered directly and never logged.
         */
        override suspend fun health() = true
        override suspend fun policy(): AccountPolicy = call("policy") { policy }
        override suspend fun sendCode(email: String, purpose: CodePurpose, policy: AccountPolicy, token: String?): AccountCodeReceipt =
            call("code", email, purpose.wire, token) { AccountCodeReceipt(60, 600) }
        /**
         * Every default login issues token t1, which the revocation assertions look for.
         */
        override suspend fun verify(email: String, code: String): AccountLogin = call("verify", email, code) { AccountLogin("t1", "x", profile) }
        override suspend fun me(token: String): AccountProfile = call("me", token) { profile }
        override suspend fun claim(token: String): AccountProfile = call("claim", token) { profile }
        override suspend fun logout(token: String, allDevices: Boolean) = call<Unit>("logout", token, allDevices) { Unit }
        override suspend fun delete(token: String, code: String) = call<Unit>("delete", token, code) { Unit }
    }

    private class FakeVault : AccountVault {
        var token: String? = null
        var broken = false

        private fun check() { if (broken) throw IOException("locked") }
        /**
         * also runs check() after the token has been read, so a broken vault throws instead of
         * returning it.
         */
        override suspend fun read(): String? = token.also { check() }
        /**
         * The check comes before the assignment, so a broken vault keeps its previous token.
         */
        override suspend fun write(token: String) { check(); this.token = token }
        override suspend fun clear() { check(); token = null }
    }
}
