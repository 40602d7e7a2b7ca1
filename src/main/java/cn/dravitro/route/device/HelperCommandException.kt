/*
 * Carries the helper's reply and error code when the helper refuses a command.
 */
package cn.dravitro.route.device

class HelperCommandException(val reply: HelperReply, val errorCode: String) :
    IllegalStateException("辅助设备拒绝命令：$errorCode")
