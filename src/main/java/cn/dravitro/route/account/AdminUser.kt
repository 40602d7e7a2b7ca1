/*
 * One user row for administrators: email, optional nickname and school, balance and creation time.
 */
package cn.dravitro.route.account

data class AdminUser(
    val email: String,
    val nickname: String?,
    val school: String?,
    val balance: Int,
    val createdAt: String,
)
