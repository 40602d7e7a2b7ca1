/*
 * One recorded position with optional times and sensor readings; TrackDocument.validated requires
 * every sample timed or none.
 */
package cn.dravitro.route.data

import cn.dravitro.route.GeoPoint

internal data class TrackSample(
    val point: GeoPoint,
    val elapsedMillis: Long?,
    val timestampMillis: Long?,
    val accuracyMeters: Float? = null,
    val speedMetersPerSecond: Float? = null,
    val bearingDegrees: Float? = null,
    val altitudeMeters: Double? = null,
)
