package cn.dravitro.app

import cn.dravitro.route.runtime.SessionController
import cn.dravitro.route.runtime.SessionPhase

/** Throws while a session runs or prepares, a recording draft waits, or recovery is due. */
internal fun requireEditable(controller: SessionController) {
    val session = controller.state.value
    check(!session.active && !session.preparing) { "会话进行中，请先停止并清理" }
    check(session.draft == null) { "请先保存或丢弃录制草稿" }
    check(session.phase != SessionPhase.RECOVERY_REQUIRED) { "请先完成上次会话的恢复清理" }
}
