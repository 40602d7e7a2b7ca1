/*
 * Carries a trial's status and its optional start and end times as strings.
 */
package cn.dravitro.route.account

data class AccountTrial(
    val status: String,
    val startsAt: String?,
    val endsAt: String?,
)
