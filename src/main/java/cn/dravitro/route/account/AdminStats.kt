/*
 * Admin totals: confirmed and last-30-day sums in fen with counts, plus user count and credits
 * granted.
 */
package cn.dravitro.route.account

data class AdminStats(
    val confirmedTotalFen: Int,
    val confirmedCount: Int,
    val last30DaysFen: Int,
    val last30DaysCount: Int,
    val userCount: Int,
    val creditsGrantedTotal: Int,
)
