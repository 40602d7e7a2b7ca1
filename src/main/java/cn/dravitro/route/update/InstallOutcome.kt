package cn.dravitro.route.update

/**
 * Result of one install attempt; message is shown while the downloaded update is ready.
 */
enum class InstallOutcome(val message: String) {
    LAUNCHED("已打开系统安装程序，请按提示完成更新。"),
    PERMISSION_REQUIRED("请在系统设置中允许本应用安装未知应用，返回后再点安装。"),
    BLOCKED("当前会话、草稿或恢复尚未结束，结束后再安装更新。"),
    BUSY("安装程序已打开，请回到本应用后再试。"),
    FAILED("安装包校验失败，请重新下载。"),
}
