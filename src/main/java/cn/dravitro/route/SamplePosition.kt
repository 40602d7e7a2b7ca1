/*
 * Snapshot of a point with its covered distance, elapsed time, lap number and finished flag.
 */
package cn.dravitro.route

data class SamplePosition(
    val point: GeoPoint,
    val distanceMeters: Double,
    val elapsedMillis: Long,
    val lap: Int,
    val finished: Boolean,
)
