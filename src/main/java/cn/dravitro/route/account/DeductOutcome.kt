/*
 * Result of a deduction: the new balance, whether credits were taken, and whether it was a
 * duplicate.
 */
package cn.dravitro.route.account

data class DeductOutcome(val balance: Int, val deducted: Boolean, val duplicate: Boolean)
