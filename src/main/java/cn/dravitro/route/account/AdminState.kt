/*
 * Bundles the admin screen's users, pending claims, optional stats, busy flag and message; each
 * field has an empty default.
 */
package cn.dravitro.route.account

data class AdminState(
    val users: List<AdminUser> = emptyList(),
    val pendingClaims: List<AdminClaim> = emptyList(),
    val stats: AdminStats? = null,
    val busy: Boolean = false,
    val message: String? = null,
)
