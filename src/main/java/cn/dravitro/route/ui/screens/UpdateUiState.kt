/*
 * Decides whether to show the update prompt, based on the update state, the foreground flag and
 * the install-permission flag.
 */
package cn.dravitro.route.ui.screens

import cn.dravitro.route.update.UpdatePhase
import cn.dravitro.route.update.UpdateState

data class UpdateUiState(
    val update: UpdateState = UpdateState(),
    val installAllowed: Boolean = true,
    val foreground: Boolean = true,
    val currentVersion: String = "1.0.3",
) {
    /**
     * True only when all four conditions hold, so any single false flag hides the prompt.
     */
    val showPrompt: Boolean
        get() = foreground &&
            installAllowed &&
            update.promptPending &&
            update.phase == UpdatePhase.AVAILABLE
}
