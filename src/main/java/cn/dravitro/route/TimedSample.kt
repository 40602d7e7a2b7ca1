/*
 * Point stamped with elapsed time, where accuracy, speed, bearing and altitude are optional and
 * null unless given.
 */
package cn.dravitro.route

data class TimedSample(
    val elapsedMillis: Long,
    val point: GeoPoint,
    val accuracyMeters: Float? = null,
    val speedMetersPerSecond: Float? = null,
    val bearingDegrees: Float? = null,
    val altitudeMeters: Double? = null,
)
