/*
 * Immutable helper status snapshot; defaults describe a disconnected, idle, unsupported helper.
 */
package cn.dravitro.route.device

data class HelperState(
    val connected: Boolean = false,
    val busy: Boolean = false,
    val following: Boolean = false,
    val supported: Boolean = false,
    val detail: String = "尚未连接辅助设备。手机路线回放可独立使用。"
)
