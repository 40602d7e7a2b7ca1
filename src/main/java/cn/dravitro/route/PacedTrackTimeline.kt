/*
 * Moves a virtual marker along a recorded route at a fixed pace. All segment samples are flattened
 * into one point list, and running distance totals are built from it once; these give the total
 * distance and the duration. Each positionAt call clamps the elapsed time and converts it to
 * metres. It then binary-searches the running totals for the enclosing leg and interpolates
 * between that leg's two points.
 */
package cn.dravitro.route

import kotlin.math.ceil

/**
 * 「配速跑步」：按固定配速（秒/公里）让虚拟点沿已录制路线匀速前进。
 *
 * 给定已录制的路线 + 配速 →
 *   - 路线总距离、理论时长
 *   - [positionAt](elapsedMillis) 把"多久过去了"映射到"虚拟点走到哪了"
 */
class PacedTrackTimeline(
    track: RecordedTrack,
    private val paceSecondsPerKm: Int,
) {
    init {
        // Pace must lie between 60 and 3600 seconds per km; this check runs before any distance is
        // computed.
        require(paceSecondsPerKm in 60..3600) { "配速须为 60–3600 秒/公里" }
        require(track.segments.isNotEmpty() && track.segments.any { it.samples.isNotEmpty() }) {
            "录制分段不能为空"
        }
    }

    // 把样本摊平成完整点列（含分段边界直连）；样本数 1 时无效
    private val points: List<GeoPoint> = track.segments
        .flatMap { seg -> seg.samples.map { it.point } }

    /** 累计距离（米），与 points 一一对应；索引 0 = 0；索引 i = 到第 i 个点的累计 */
    private val cumulativeDistances: List<Double> = buildList {
        add(0.0)
        var sum = 0.0
        for (i in 1 until points.size) {
            sum += Geometry.distanceMeters(points[i - 1], points[i])
            add(sum)
        }
    }

    /** 路线总距离（米） */
    val totalDistanceMeters: Double = cumulativeDistances.last()

    /** 理论时长（毫秒），距离 × 配速 */
    val durationMillis: Long = ceil(totalDistanceMeters * paceSecondsPerKm).toLong()

    /**
     * Rejects zero-length routes, such as a single point or all-identical points, which also
     * guarantees positionAt at least two running totals.
     */
    init {
        require(durationMillis > 0L) { "路线时长须大于零" }
    }

    /**
     * 把"多久过去了"（毫秒，从 0 开始）映射为路线上的位置。
     * - 当 elapsedMillis 超过 [durationMillis] 时，永远返回终点。
     * - 配速匀速：距离（米）= elapsedMillis / paceSecondsPerKm。
     */
    fun positionAt(elapsedMillis: Long): RecordedPosition {
        val clamped = elapsedMillis.coerceIn(0L, durationMillis)
        // Metres times seconds-per-km gives milliseconds, so dividing back gives metres: 1500 ms
        // at 300 s/km is 5 m.
        val targetDistance = clamped.toDouble() / paceSecondsPerKm
        val idx = cumulativeDistances.binarySearch(targetDistance).let {
            // On a miss, binarySearch returns -(insertion point)-1, so -it-2 selects the point
            // just before the target; the coerce keeps idx+1 valid at the route end.
            if (it >= 0) it else (-it - 2)
        }.coerceIn(0, cumulativeDistances.size - 2)
        val segmentLength = cumulativeDistances[idx + 1] - cumulativeDistances[idx]
        val fraction = when {
            // Consecutive duplicate points give a zero-length leg; using fraction 0 avoids
            // dividing by zero.
            segmentLength <= 0.0 -> 0.0
            else -> ((targetDistance - cumulativeDistances[idx]) / segmentLength).coerceIn(0.0, 1.0)
        }
        val p = Geometry.interpolate(points[idx], points[idx + 1], fraction)
        val isComplete = clamped == durationMillis
        return RecordedPosition(
            SamplePosition(
                p,
                targetDistance,
                clamped,
                1,
                isComplete,
            ),
        )
    }
}
