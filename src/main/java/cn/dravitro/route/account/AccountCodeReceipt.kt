/*
 * Holds the wait before the next send and the code's lifetime, both in seconds.
 */
package cn.dravitro.route.account

data class AccountCodeReceipt(val retryAfterSeconds: Int, val expiresInSeconds: Int)
