package cn.dravitro.route

import kotlin.math.hypot

/**
 * A point in metres east (x) and north (y) of the centre Geometry.project chose.
 */
data class LocalPoint(val x: Double, val y: Double) {
    fun distanceTo(other: LocalPoint): Double = hypot(other.x - x, other.y - y)
}
