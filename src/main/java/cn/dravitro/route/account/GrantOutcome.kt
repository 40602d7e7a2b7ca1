/*
 * Result of a grant: the account email, the applied delta and the resulting balance.
 */
package cn.dravitro.route.account

data class GrantOutcome(val email: String, val delta: Int, val balance: Int)
