/*
 * Calling this object runs notebookAction with the five values captured at construction, in the
 * order they were passed; nothing is done until invoke is called.
 */
package cn.dravitro.app

import androidx.compose.runtime.MutableState
import cn.dravitro.route.account.AccountController
import cn.dravitro.route.onboarding.GuideCoordinator
import cn.dravitro.route.runtime.SessionController
import cn.dravitro.route.ui.screens.NotebookState
import cn.dravitro.route.ui.screens.UiAction

/** 把活动、会话控制器、引导协调器、账号控制器和界面状态绑定成一个无参回调。 */
internal class NotebookActionBinding(
    val activity: MainActivity,
    val controller: SessionController,
    val coordinator: GuideCoordinator,
    val accountController: AccountController,
    val state: MutableState<NotebookState>,
) : () -> (UiAction) -> Unit {
    /**
     * Returns the handler that notebookAction builds.
     */
    override fun invoke(): (UiAction) -> Unit = notebookAction(activity, controller, coordinator, accountController, state)
}
