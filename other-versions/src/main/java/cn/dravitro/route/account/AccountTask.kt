/*
 * Runs an account operation for a generation id, rethrowing cancellation and applying results only
 * while that id is still current: a 401 expires the session, other errors set a message, and busy
 * is cleared.
 */
package cn.dravitro.route.account

import java.util.concurrent.CancellationException

internal suspend fun AccountController.runTask(
    block: suspend (Long) -> Unit,
    id: Long,
) {
    try {
        block(id)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (id == generation) {
            if (e is AccountFailure && e.status == 401) {
                expire(id)
            } else {
                mutable.value = state.value.copy(
                    message = (e as? AccountFailure)?.message ?: "操作未完成，请稍后重试。",
                )
            }
        }
    } finally {
        if (id == generation) mutable.value = state.value.copy(busy = false)
    }
}
