/*
 * Finishes a login under the storage lock, acting only while the request id still equals the
 * current generation. It writes the access token to the vault, adopts it and publishes the
 * profile. A failed write clears the vault and shows a not-logged-in message. In finally, any
 * token not retained is logged out on the server.
 */
package cn.dravitro.route.account

import kotlinx.coroutines.sync.withLock

internal suspend fun AccountController.completeLogin(
    id: Long,
    login: AccountLogin,
) {
    storage.withLock {
        var retained = false
        try {
            if (id == generation) {
                try {
                    vault.write(login.accessToken)
                } catch (e: Exception) {
                    // Best-effort clear so a failed write leaves no partial credential; the
                    // original error is rethrown to the outer catch.
                    try {
                        vault.clear()
                    } catch (ignored: Exception) {
                    }
                    throw e
                }
                // Generation is checked again after the write; if it moved on, the token just
                // stored is wiped instead of adopted.
                if (id == generation) {
                    token = login.accessToken
                    retained = true
                    mutable.value = state.value.copy(
                        profile = login.profile,
                        loginCodeSent = false,
                        message = null,
                        inputEpoch = state.value.inputEpoch + 1,
                    )
                } else {
                    vault.clear()
                }
            }
        } catch (e: Exception) {
            if (id == generation) {
                token = null
                mutable.value = state.value.copy(
                    profile = null,
                    loginCodeSent = false,
                    message = "无法安全保存登录凭据，本次未登录；请重试。",
                    inputEpoch = state.value.inputEpoch + 1,
                )
            }
        } finally {
            // Revoke the server session unless the token was kept locally.
            if (!retained) {
                try {
                    api.logout(login.accessToken)
                } catch (ignored: Exception) {
                }
            }
        }
    }
}
