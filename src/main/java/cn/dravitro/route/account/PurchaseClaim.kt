/*
 * One of the user's payment claims: amount in fen, status and the optional rejection note.
 */
package cn.dravitro.route.account

data class PurchaseClaim(
    val amountFen: Int,
    val status: String,
    val note: String?,
)
