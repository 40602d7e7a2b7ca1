/*
 * Allows the guide only in the foreground, when not busy and when updateSessionSafe approves the
 * session.
 */
package cn.dravitro.route.onboarding

import cn.dravitro.route.runtime.SessionState
import cn.dravitro.route.update.updateSessionSafe

fun guideMayShow(
    foreground: Boolean,
    busy: Boolean,
    session: SessionState,
): Boolean = foreground && !busy && updateSessionSafe(session)
