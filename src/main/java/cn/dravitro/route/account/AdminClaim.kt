/*
 * One claim as shown to administrators, with its amount in fen and the user's email.
 */
package cn.dravitro.route.account

data class AdminClaim(
    val id: String,
    val amountFen: Int,
    val status: String,
    val createdAt: String,
    val email: String,
    val nickname: String?,
)
