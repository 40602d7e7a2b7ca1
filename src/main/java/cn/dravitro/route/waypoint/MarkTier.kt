/*
 * Enumerates mark tiers; ordinal comparisons follow declared order, GOOD lowest.
 */
package cn.dravitro.route.waypoint

enum class MarkTier {
    GOOD,
    FAIR,
    BLOCKED,
}
