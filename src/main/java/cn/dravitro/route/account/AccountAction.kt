/*
 * Defines the closed set of account actions, each case carrying only the inputs it needs, so a
 * when over AccountAction must handle every case.
 */
package cn.dravitro.route.account

sealed interface AccountAction {
    data class Send(val email: String, val consent: Boolean) : AccountAction

    /**
     * A plain class like Redeem, so toString leaves out the login code, unlike the data class
     * Send.
     */
    class Login(
        val email: String,
        val code: String,
        val consent: Boolean,
    ) : AccountAction

    data object LogoutLocal : AccountAction
    data object Logout : AccountAction
    data object LogoutAll : AccountAction
    data object Claim : AccountAction
    data object Retry : AccountAction
    data object SendDelete : AccountAction
    /**
     * A plain class as well, keeping the delete code out of toString.
     */
    class Delete(val code: String) : AccountAction
    data object CancelDelete : AccountAction

    data object BeginDelete : AccountAction

    data object Close : AccountAction

    data class ClaimPurchase(val priceFen: Int) : AccountAction
    /**
     * A plain class, keeping the redeem code out of toString.
     */
    class Redeem(val code: String) : AccountAction
    data class AdminGrant(val email: String, val delta: Int, val note: String) : AccountAction
    data class AdminConfirmClaim(val id: String, val credits: Int?) : AccountAction
    data class AdminRejectClaim(val id: String, val reason: String) : AccountAction
}
