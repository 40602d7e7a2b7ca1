/*
 * Holds a reply's integer status and raw body bytes, left undecoded.
 */
package cn.dravitro.route.account

data class AccountResponse(val status: Int, val body: ByteArray)
