/*
 * Exception that carries a failure code, an integer status and a retry delay in seconds, with both
 * numbers defaulting to 0. The message comes from the companion lookup, so callers pass only the
 * code.
 */
package cn.dravitro.route.account

class AccountFailure(
    val code: String,
    val status: Int = 0,
    val retryAfterSeconds: Int = 0,
) : Exception(message(code)) {
    companion object {
        /**
         * Any code without its own case falls to the else branch and gets the generic message.
         */
        private fun message(code: String): String = when (code) {
            "storage" -> "无法读取安全登录凭据，请重试或仅退出本机。"
            "delivery_failed" -> "邮件暂未送达，请稍后重试。"
            "rate_limited" -> "请求较多，请稍后重试。"
            "invalid_code" -> "验证码无效或已过期，请重新获取。"
            "unauthorized" -> "登录已过期，请重新验证邮箱。"
            "account_disabled" -> "账号服务暂未开放。"
            "trial_unavailable" -> "当前暂不可领取试用。"
            "consent_required" -> "请先阅读并同意最新账号使用说明与隐私说明。"
            else -> "账号服务暂时无法使用，请稍后重试。"
        }
    }
}
