/*
 * Holds an imported track as named segments of samples, checks it in validated() and turns fully
 * timed data into a RecordedTrack through timedTrack(). A document whose samples all lack time is
 * preview-only: validated() then bounds its area instead of building a timeline, and timedTrack()
 * refuses it.
 */
package cn.dravitro.route.data

import cn.dravitro.route.GeoPoint
import cn.dravitro.route.Geometry
import cn.dravitro.route.RecordedSegment
import cn.dravitro.route.RecordedTimeline
import cn.dravitro.route.RecordedTrack
import cn.dravitro.route.TimedSample
import kotlin.math.abs

internal data class TrackDocument(
    val name: String,
    val createdAtMillis: Long,
    val segments: List<List<TrackSample>>,
    val waypoint: Boolean = false,
    val closed: Boolean = false,
) {
    /**
     * Recomputed on every read by flattening all segments; true if any sample lacks either time
     * field.
     */
    val previewOnly: Boolean get() = segments.flatten().any {
        it.elapsedMillis == null || it.timestampMillis == null
    }

    /**
     * Throws IllegalArgumentException at the first failed rule and returns this unchanged on
     * success.
     */
    fun validated(): TrackDocument {
        SchoolConfig.label(name)
        require(createdAtMillis >= 0 && segments.isNotEmpty() && segments.all { it.isNotEmpty() }) { "轨迹信息无效" }
        val samples = segments.flatten()
        require(samples.size <= 100_000) { "轨迹样本过多" }
        // Latitude must stay strictly inside ±85 degrees on top of Geometry.validCoordinate.
        require(samples.all { Geometry.validCoordinate(it.point) && abs(it.point.latitude) < 85.0 }) { "轨迹坐标无效" }
        require(samples.all {
            (it.accuracyMeters == null || it.accuracyMeters.isFinite() && it.accuracyMeters >= 0f) &&
                (it.speedMetersPerSecond == null || it.speedMetersPerSecond.isFinite() && it.speedMetersPerSecond >= 0f) &&
                (it.bearingDegrees == null || it.bearingDegrees.isFinite() && it.bearingDegrees >= 0f && it.bearingDegrees < 360f) &&
                (it.altitudeMeters == null || it.altitudeMeters.isFinite())
        }) { "传感器值无效" }
        val timed = samples.count { it.elapsedMillis != null && it.timestampMillis != null }
        // All samples are timed or none is: with three samples of which two carry both times,
        // timed is 2, neither side holds and it fails.
        require((timed == 0 && samples.all { it.elapsedMillis == null && it.timestampMillis == null }) || timed == samples.size) { "时间信息不完整" }
        if (!previewOnly) {
            // The !! holds because the check above left every sample timed; timedTrack() runs here
            // only for its checks.
            require(samples.all { it.timestampMillis!! >= 0L }) { "时间无效" }
            timedTrack()
        } else {
            val minLatitude = samples.minOf { it.point.latitude }
            val maxLatitude = samples.maxOf { it.point.latitude }
            val minLongitude = samples.minOf { it.point.longitude }
            val maxLongitude = samples.maxOf { it.point.longitude }
            val longitudeSpan = maxLongitude - minLongitude
            // The bounding-box diagonal in meters, from the min corner to the max corner.
            val diagonalMeters = Geometry.distanceMeters(GeoPoint(minLatitude, minLongitude), GeoPoint(maxLatitude, maxLongitude))
            // Untimed tracks must fit a box whose diagonal is at most 10 km.
            require(longitudeSpan <= 180.0 && diagonalMeters <= 10_000.0) { "轨迹超出校区范围" }
        }
        return this
    }

    /**
     * Keeps segment boundaries; timestampMillis is dropped and elapsedMillis carries the timing.
     */
    fun timedTrack(): RecordedTrack {
        require(!previewOnly) { "轨迹缺少原始时间，仅可预览；补充真实时间后再导入" }
        val track = RecordedTrack(segments.map { segment ->
            RecordedSegment(segment.map {
                TimedSample(
                    elapsedMillis = it.elapsedMillis!!,
                    point = it.point,
                    accuracyMeters = it.accuracyMeters,
                    speedMetersPerSecond = it.speedMetersPerSecond,
                    bearingDegrees = it.bearingDegrees,
                    altitudeMeters = it.altitudeMeters,
                )
            })
        })
        // Built for its side effects; the result is not kept.
        RecordedTimeline(track)
        return track
    }

}
