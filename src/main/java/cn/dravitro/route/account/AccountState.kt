/*
 * Holds one immutable snapshot of account state, including nested admin and credits state; updates
 * go through copy().
 */
package cn.dravitro.route.account

/**
 * With no arguments, all flags are false, optional values are null and both retry times are 0.
 */
data class AccountState(
    val visible: Boolean = false,
    val busy: Boolean = false,
    val policy: AccountPolicy? = null,
    val profile: AccountProfile? = null,
    val unconfirmed: Boolean = false,
    val message: String? = null,
    val policyError: String? = null,
    val retryAtMillis: Long = 0L,
    val deleteRetryAtMillis: Long = 0L,
    val deletion: Boolean = false,
    val deleteCodeSent: Boolean = false,
    val localLogoutAvailable: Boolean = false,
    val inputEpoch: Int = 0,
    val loginCodeSent: Boolean = false,
    val pending: Boolean = false,
    val admin: AdminState = AdminState(),
    val credits: CreditsState = CreditsState(),
)
