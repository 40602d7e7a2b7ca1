/*
 * Snapshot of a credit balance and its pending key strings, as persisted by CreditsStore.
 */
package cn.dravitro.route.account

data class CachedCredits(val balance: Int, val pendingKeys: List<String>)
