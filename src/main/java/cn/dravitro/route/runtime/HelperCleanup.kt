/*
 * Names three cleanup states, with ordinals 0, 1 and 2 in declared order.
 */
package cn.dravitro.route.runtime

enum class HelperCleanup {
    LINKED,
    PENDING,
    UNCONFIRMED
}
