/*
 * Declares the suspend calls for backend account work: health and policy lookups, sending codes by
 * purpose, and verifying a code to log in. Profile, claim, logout and delete each take a token.
 */
package cn.dravitro.route.account

import org.json.JSONException

interface AccountApi {
    @Throws(AccountFailure::class, JSONException::class)
    suspend fun health(): Boolean
    // 向后端索取账号策略
    @Throws(AccountFailure::class, JSONException::class)
    suspend fun policy(): AccountPolicy
    // 按目的发送验证码；返回重试等待与过期秒数
    suspend fun sendCode(
        email: String,
        purpose: CodePurpose,
        policy: AccountPolicy,
        token: String? = null,
    ): AccountCodeReceipt

    // 提交验证码并取得登录结果
    suspend fun verify(email: String, code: String): AccountLogin
    // 取得目前登录账号的资料
    suspend fun me(token: String): AccountProfile

    // 认领账号并返回其资料
    suspend fun claim(token: String): AccountProfile

    // 本次或全部装置退出逻辑
    suspend fun logout(token: String, allDevices: Boolean = false)

    // 以验证码确认删除账号
    suspend fun delete(token: String, code: String)
}
