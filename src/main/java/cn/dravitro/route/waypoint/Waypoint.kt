/*
 * Holds a waypoint; coarse is true only above 4 m accuracy.
 */
package cn.dravitro.route.waypoint

import cn.dravitro.route.GeoPoint

data class Waypoint(
    val point: GeoPoint,
    val accuracyMeters: Float,
    val sampleCount: Int,
) {
    val coarse: Boolean
        get() = accuracyMeters > 4f
}
