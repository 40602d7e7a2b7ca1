/*
 * Holds account and trial flags, trial days, and current terms and privacy versions.
 */
package cn.dravitro.route.account

data class AccountPolicy(
    val accountEnabled: Boolean,
    val trialEnabled: Boolean,
    val freeBeta: Boolean,
    val trialDays: Int,
    val termsVersion: String,
    val privacyVersion: String,
)
