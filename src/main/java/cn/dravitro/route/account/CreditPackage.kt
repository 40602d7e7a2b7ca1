/*
 * A purchasable credit bundle; totalCredits is credits plus bonusCredits.
 */
package cn.dravitro.route.account

data class CreditPackage(
    val credits: Int,
    val bonusCredits: Int,
    val priceFen: Int,
    val gift: Boolean = false,
) { val totalCredits get() = credits + bonusCredits }
