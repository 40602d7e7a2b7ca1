/*
 * Holds the helper-device UI flags, which default to disconnected, idle and unsupported.
 */
package cn.dravitro.route.ui.screens

internal data class HelperUiState(
    val connected: Boolean = false,
    val detail: String = "尚未连接辅助设备。手机路线回放可独立使用。",
    val busy: Boolean = false,
    val following: Boolean = false,
    val supported: Boolean = false,
)
