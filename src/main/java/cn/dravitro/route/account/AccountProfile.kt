/*
 * Pairs an account user with its trial state as one value.
 */
package cn.dravitro.route.account

data class AccountProfile(
    val user: AccountUser,
    val trial: AccountTrial,
)
