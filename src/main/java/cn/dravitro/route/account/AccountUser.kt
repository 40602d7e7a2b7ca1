/*
 * Describes one account user; giftClaimed is false when not given.
 */
package cn.dravitro.route.account

data class AccountUser(
    val id: String,
    val email: String,
    val createdAt: String,
    val giftClaimed: Boolean = false,
)
