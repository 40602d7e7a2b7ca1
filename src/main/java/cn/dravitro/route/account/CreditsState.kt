/*
 * Immutable snapshot of credits data together with busy and message status.
 */
package cn.dravitro.route.account

data class CreditsState(
    val balance: Int? = null,
    val pendingSync: Int = 0,
    val pricing: List<CreditPackage> = emptyList(),
    val claims: List<PurchaseClaim> = emptyList(),
    val busy: Boolean = false,
    val message: String? = null,
) {
    /**
     * A null balance counts as 0, so null balance with pendingSync 2 gives -2.
     */
    val available get() = (balance ?: 0) - pendingSync
}
