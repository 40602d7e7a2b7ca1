/*
 * Runs an account screen: restoring a stored sign-in, emailed-code login, trial claiming, logout
 * and account deletion, all published through one StateFlow of AccountState. Public actions check
 * their gates synchronously (safe, visible, busy, policy, token). Most then go through task, which
 * takes a new generation id, marks the state busy and launches the suspend work on scope. After
 * every suspension, a state write happens only if its captured id still equals generation, so
 * close, onCleared or a newer action silently discards stale results. Vault access runs under a
 * shared mutex, and policy loading has its own counter so it is invalidated separately.
 */
package cn.dravitro.route.account

import androidx.lifecycle.ViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The default scope uses a SupervisorJob, so one failed launch does not cancel the others. The
 * plain var fields below have no locking of their own and are read and written from code launched
 * on this scope; now is injectable so retry deadlines can be computed from a fixed clock.
 */
class AccountController(
    private val api: AccountApi,
    private val vault: AccountVault,
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
    private val now: () -> Long = { System.currentTimeMillis() },
) : ViewModel() {
    private val mutable = MutableStateFlow(AccountState())
    val state: StateFlow<AccountState> = mutable.asStateFlow()
    // This lock is shared with AccountCredentialTransactions, so vault reads, writes and clears
    // here take turns with any other holder of the same lock.
    private val storage: Mutex = AccountCredentialTransactions.lock
    // Raised by each task start, logoutLocal, close and onCleared; launched work compares its
    // captured id to this value to decide whether it may still write state.
    private var generation = 0L
    private var policyGeneration = 0L
    private var safe = false
    private var ready = false
    private var token: String? = null
    private var started = false

    // When not allowed while visible, dismiss defaults to true and the screen closes. With dismiss
    // false, inputEpoch is raised only on the safe-to-unsafe transition. For example, two calls of
    // updateSafety(false, x, false) bump it once, not twice.
    fun updateSafety(allowed: Boolean, localReady: Boolean, dismiss: Boolean = !allowed) {
        val wasSafe = safe
        safe = allowed
        ready = localReady
        if (!allowed && state.value.visible) {
            if (dismiss) close()
            else if (wasSafe) mutable.value = state.value.copy(
                inputEpoch = state.value.inputEpoch + 1,
            )
        }
    }

    // restore runs only on the first open after a close, or again when the previous attempt left
    // the state unconfirmed.
    fun open() {
        if (!safe) return
        mutable.value = state.value.copy(visible = true, message = null)
        refreshPolicy()
        if (!started || state.value.unconfirmed) restore()
    }

    // Raising both counters orphans every in-flight task and policy load. Profile and token are
    // kept, but started is reset so the next open restores again.
    fun close() {
        generation += 1
        policyGeneration += 1
        started = false
        mutable.value = state.value.copy(
            visible = false, busy = false, deletion = false,
            deleteCodeSent = false, unconfirmed = false,
            inputEpoch = state.value.inputEpoch + 1, loginCodeSent = false,
        )
    }

    // There is no busy gate here; each call takes a new id, so only the latest refresh may write
    // policy or policyError.
    fun refreshPolicy() {
        val id = ++policyGeneration
        scope.launch {
            try {
                val policy = api.policy()
                if (id == policyGeneration) mutable.value = state.value.copy(policy = policy, policyError = null)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                if (id == policyGeneration) mutable.value = state.value.copy(
                    policy = null,
                    policyError = "无法获取账号与内测政策；请联网后重试。",
                )
            }
        }
    }

    // Does nothing when unsafe, hidden or already busy, so at most one task runs at a time unless
    // logoutLocal supersedes it.
    private fun task(block: suspend (Long) -> Unit) {
        if (!safe || !state.value.visible || state.value.busy) return
        val id = ++generation
        mutable.value = state.value.copy(
            busy = true, message = null, unconfirmed = false,
        )
        scope.launch {
            try {
                block(id)
            } catch (error: CancellationException) {
                throw error
            } catch (error: AccountFailure) {
                if (id == generation) {
                    // A 401 means the stored token is no longer accepted, so local credentials are
                    // cleared instead of just showing a message.
                    if (error.status == 401) {
                        expire(id)
                    } else {
                        // Only a 429 moves the deadline. For example, retryAfterSeconds 30 at now
                        // 1_000_000 gives 1_030_000; other statuses keep the existing value.
                        val retryAt = if (error.status == 429) now() + error.retryAfterSeconds * 1000L else state.value.retryAtMillis
                        mutable.value = state.value.copy(
                            retryAtMillis = retryAt,
                            deleteRetryAtMillis = if (state.value.deletion && error.status == 429) retryAt else state.value.deleteRetryAtMillis,
                            message = error.message,
                        )
                    }
                }
            } catch (_: Exception) {
                if (id == generation) mutable.value = state.value.copy(message = "网络异常，请稍后重试。")
            } finally {
                // busy is cleared only by the current owner; a superseded task leaves it to the
                // task that replaced it.
                if (id == generation) mutable.value = state.value.copy(busy = false)
            }
        }
    }

    // The vault is cleared under the lock only while still current. If clearing throws, pending
    // stays true and the profile is dropped, so the user is told to retry signing out.
    private suspend fun expire(id: Long) {
        try {
            storage.withLock {
                if (id == generation) { vault.clear(); token = null }
            }
            if (id == generation) mutable.value = state.value.copy(
                profile = null, pending = false, message = "登录已过期，请重新验证邮箱。",
                deletion = false, deleteCodeSent = false,
                inputEpoch = state.value.inputEpoch + 1, loginCodeSent = false,
            )
        } catch (_: Exception) {
            if (id == generation) {
                mutable.value = state.value.copy(
                    profile = null, pending = true,
                    message = "登录已过期，但无法清除本机凭据，请重试退出。",
                )
            }
        }
    }

    // started is set before any suspension, so a repeat open during this restore does not start a
    // second one.
    fun restore() = task { id ->
        started = true
        mutable.value = state.value.copy(pending = true)
        val stored = try {
            storage.withLock { vault.read() }
        } catch (_: Exception) {
            if (id == generation) mutable.value = state.value.copy(
                unconfirmed = true,
            )
            // Converting the storage error to AccountFailure sends it through task's failure
            // branch, after unconfirmed has already been set.
            throw AccountFailure("storage")
        }
        // Checked before assigning token, so a superseded restore cannot overwrite credentials set
        // by newer work.
        if (id != generation) return@task
        token = stored
        if (stored == null) {
            mutable.value = state.value.copy(profile = null, pending = false)
            return@task
        }
        // If this throws AccountFailure with status 401, task routes it to expire.
        val profile = api.me(stored)
        if (id == generation) mutable.value = state.value.copy(profile = profile, pending = false, message = null)
    }

    // Returns the loaded policy only when the user consented, accounts are enabled, and both
    // document versions equal LEGAL_VERSION; otherwise it returns null, including before any
    // policy has loaded.
    private fun consentPolicy(consent: Boolean): AccountPolicy? {
        val policy = state.value.policy ?: return null
        if (!consent || !policy.accountEnabled ||
            policy.termsVersion != LEGAL_VERSION || policy.privacyVersion != LEGAL_VERSION
        ) return null
        return policy
    }

    fun sendLoginCode(email: String, consent: Boolean) {
        val policy = consentPolicy(consent) ?: return
        // Local cooldown check, so no request is made while the last send is still rate-limited.
        if (now() < state.value.retryAtMillis) return
        // Any exception from AccountProtocol.email counts as invalid input; the message is set
        // directly without starting a task.
        val normalized = try {
            AccountProtocol.email(email)
        } catch (_: Exception) {
            mutable.value = state.value.copy(message = "请输入有效的邮箱地址。")
            return
        }
        task { id ->
            try {
                val receipt = api.sendCode(normalized, CodePurpose.LOGIN, policy)
                if (id == generation) mutable.value = state.value.copy(
                    loginCodeSent = true,
                    retryAtMillis = now() + receipt.retryAfterSeconds * 1000L,
                    message = "验证码已发送，请查看邮箱；${receipt.expiresInSeconds / 60} 分钟内有效。",
                )
            } catch (error: AccountFailure) {
                // The deadline is taken from the failure itself; for example, retryAfterSeconds 60
                // blocks resends for 60000 ms. The rethrow lets task set the message and clear
                // busy.
                if (id == generation) mutable.value = state.value.copy(
                    retryAtMillis = now() + error.retryAfterSeconds * 1000L,
                )
                throw error
            }
        }
    }

    fun login(email: String, code: String, consent: Boolean) {
        consentPolicy(consent) ?: return
        // Requires a sent code and exactly six ASCII digits; for example, "12345" and "12a456" are
        // ignored with no message.
        if (!state.value.loginCodeSent || !Regex("[0-9]{6}").matches(code)) return
        task { id ->
            val result = api.verify(email, code)
            // NonCancellable makes sure that once the server has issued a token, it is either
            // stored or revoked, even if the scope is cancelled partway through.
            withContext(NonCancellable) {
                storage.withLock {
                    // Superseded while verifying: the fresh token is revoked on the server, and
                    // any failure of that revoke is ignored.
                    if (id != generation) {
                        runCatching { api.logout(result.accessToken, false) }
                        return@withContext
                    }
                    try {
                        vault.write(result.accessToken)
                        token = result.accessToken
                    } catch (_: Exception) {
                        token = null
                        val invalidated = runCatching { api.logout(result.accessToken, false) }.isSuccess
                        mutable.value = state.value.copy(
                            unconfirmed = !invalidated,
                            message = if (invalidated)
                                "身份已验证，但无法写入本机安全存储；请确认系统安全锁屏存在后重试。"
                            else
                                "身份已验证，但无法写入本机安全存储，服务器也尚未确认注销该登录；请重试并完成本机退出。",
                        )
                        return@withContext
                    }
                }
                // Checked again after releasing the lock, because a close may have happened while
                // the vault was being written.
                if (id != generation) return@withContext
                mutable.value = state.value.copy(
                    profile = result.profile,
                    loginCodeSent = false,
                    message = "登录成功；可直接解锁内测，或继续联网检查授权与线路。",
                )
            }
        }
    }

    fun claimTrial() {
        // Requires ready, a trial-enabled policy that is not freeBeta, a profile, no unconfirmed
        // state and a token.
        if (!ready) return
        val policy = state.value.policy ?: return
        if (!policy.trialEnabled || policy.freeBeta ||
            state.value.profile == null || state.value.unconfirmed) return
        val current = token ?: return
        task { id ->
            val profile = api.claim(current)
            if (id == generation) mutable.value = state.value.copy(
                profile = profile,
                message = "试用状态已由服务器确认。",
            )
        }
    }

    fun logout(allDevices: Boolean = false) {
        val accessToken = token ?: return
        task { id ->
            try {
                api.logout(accessToken, allDevices)
            } catch (error: Exception) {
                // A 401 is rethrown so task runs expire; any other failure keeps the token and
                // sets unconfirmed so the user can retry or sign out only on this device.
                if (error is AccountFailure && error.status == 401) throw error
                if (id == generation) mutable.value = state.value.copy(
                    unconfirmed = true,
                    message = "服务器撤销失败，尚未退出。可重试，或仅退出本机；其他设备和服务器上的登录仍可能有效。",
                )
                return@task
            }
            clearIdentity(id, "已退出${if (allDevices) "全部设备" else "本机账号"}。")
        }
    }

    // Does not check busy: taking a new generation supersedes any running task, whose later writes
    // are then discarded.
    fun logoutLocal() {
        if (!safe || !state.value.visible) return
        val id = ++generation
        mutable.value = state.value.copy(busy = true)
        scope.launch {
            try {
                clearIdentity(id, "仅已退出本机；服务器上的登录未确认撤销。")
            } catch (_: Exception) {
                if (id == generation) mutable.value = state.value.copy(
                    message = "无法清除本机凭据，请重试。")
            } finally {
                if (id == generation) mutable.value = state.value.copy(busy = false)
            }
        }
    }

    // Exceptions from vault.clear propagate to the caller. The generation check happens inside the
    // lock, so a superseded caller clears nothing.
    private suspend fun clearIdentity(id: Long, message: String) {
        storage.withLock {
            if (id != generation) return@withLock
            vault.clear(); token = null
            mutable.value = state.value.copy(
                profile = null, pending = false, message = message,
                deletion = false, deleteCodeSent = false, unconfirmed = false,
                inputEpoch = state.value.inputEpoch + 1, loginCodeSent = false,
            )
        }
    }

    // Refused while busy, signed out or unconfirmed. inputEpoch is raised to signal a fresh input
    // state.
    fun beginDelete() {
        if (!safe || !state.value.visible || state.value.busy ||
            state.value.profile == null || state.value.unconfirmed) return
        mutable.value = state.value.copy(
            deletion = true, deleteCodeSent = false, message = null,
            inputEpoch = state.value.inputEpoch + 1,
        )
    }

    fun cancelDelete() {
        // Ignored while busy, so a running deletion request keeps its flow state.
        if (!state.value.busy)
            mutable.value = state.value.copy(deletion = false, deleteCodeSent = false,
                inputEpoch = state.value.inputEpoch + 1)
    }

    fun sendDeleteCode() {
        // Deletion has its own cooldown, separate from the login-code cooldown.
        if (!state.value.deletion || now() < state.value.deleteRetryAtMillis) return
        val policy = state.value.policy ?: return
        val profile = state.value.profile ?: return
        val current = token ?: return
        task { id ->
            try {
                // The code goes to the profile's email and is sent with the current token; it is a
                // different purpose from the login code.
                val receipt = api.sendCode(profile.user.email, CodePurpose.DELETE, policy, current)
                if (id == generation) mutable.value = state.value.copy(
                    deleteCodeSent = true,
                    deleteRetryAtMillis = now() + receipt.retryAfterSeconds * 1000L,
                    message = "注销专用验证码已发送。登录验证码不能用于注销。",
                )
            } catch (error: AccountFailure) {
                if (id == generation) mutable.value = state.value.copy(
                    deleteRetryAtMillis = now() + error.retryAfterSeconds * 1000L,
                )
                throw error
            }
        }
    }

    fun deleteAccount(code: String) {
        // Runs only after a deletion code was sent and the input is exactly six digits.
        if (!state.value.deletion || !state.value.deleteCodeSent ||
            !Regex("[0-9]{6}").matches(code)
        ) return
        val current = token ?: return
        task { id ->
            api.delete(current, code)
            // Local credentials are cleared only after api.delete returns; a failure leaves the
            // identity in place.
            clearIdentity(id, "服务器账号已注销；本地路线和首次引导记录已保留。")
        }
    }

    override fun onCleared() {
        // Raising both counters before cancelling makes any work that is still finishing skip its
        // state writes.
        generation += 1
        policyGeneration += 1
        scope.cancel()
    }

    companion object {
        const val LEGAL_VERSION = "2026-10-27"
    }
}
