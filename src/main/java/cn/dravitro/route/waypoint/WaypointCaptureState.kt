/*
 * Holds one immutable snapshot of capture state and derives from it whether a mark or a finish is
 * allowed.
 */
package cn.dravitro.route.waypoint

import cn.dravitro.route.GeoPoint

data class WaypointCaptureState(
    val latestPoint: GeoPoint? = null,
    val latestAccuracy: Float? = null,
    val collecting: Boolean = false,
    val bufferedSamples: Int = 0,
    val points: List<Waypoint> = emptyList(),
    val ordering: Boolean = false,
    val closed: Boolean = false,
    val provider: String? = null,
    val editingId: String? = null,
    val editName: String = "",
) {
    /**
     * Example: no fix or more than 10 m gives BLOCKED, 3 m gives GOOD, 7 m gives FAIR.
     */
    val markTier: MarkTier
        get() = when {
            latestAccuracy == null -> MarkTier.BLOCKED
            latestAccuracy <= 4f -> MarkTier.GOOD
            latestAccuracy <= 10f -> MarkTier.FAIR
            else -> MarkTier.BLOCKED
        }
    val markEnabled: Boolean get() = markTier != MarkTier.BLOCKED && !collecting
    /**
     * Finishing needs at least two waypoints and no mark in progress.
     */
    val canFinish: Boolean get() = points.size >= 2 && !collecting
}
