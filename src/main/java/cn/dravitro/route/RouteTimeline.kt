/*
 * Turns a validated preset route into pace-driven playback. The constructor checks the inputs,
 * projects the points to local metres and builds a table of cumulative distances. positionAt then
 * maps an elapsed time to a point, a distance and a lap using that table. Milliseconds equal
 * metres times seconds per kilometre throughout.
 */
package cn.dravitro.route

import kotlin.math.ceil

/**
 * 按配速为学校预设路线生成回放时间轴。先校验路线快照，再由快照点位计算累计距离与总时长。
 */
class RouteTimeline(route: RouteDefinition, val options: PlaybackOptions) {
    private val closed = route.closed
    private val points: List<GeoPoint>
    private val cumulative: List<Double>
    val lapDistanceMeters: Double
    val totalDistanceMeters: Double
    val durationMillis: Long

    init {
        // The snapshot holds its own copy of the point list, so validation and the stored points
        // read the same list.
        val snapshot = route.copy(points = route.points.toList())
        require(route.source == RouteSource.PRESET) { "仅学校预设使用配速时间轴；录制与导入轨迹须使用原始时间" }
        val result = RouteValidation.validate(snapshot)
        require(result.isValid) { result.issues.joinToString { it.message } }
        require(options.paceSecondsPerKm in 60..3600) { "配速须为 60–3600 秒/公里" }
        require(options.laps in 1..100) { "圈数须为 1–100" }
        require(route.closed || options.laps == 1) { "开放路线只支持一次回放" }
        // The non-null assertion holds because validation rejects any point without a coordinate.
        points = snapshot.points.map { it.coordinate!! }
        val local = Geometry.project(points)
        // A closed route adds a segment from the last point back to the first, hence the modulo
        // below; cumulative ends with segmentCount + 1 entries.
        val segmentCount = if (closed) local.size else local.size - 1
        cumulative = buildList {
            add(0.0)
            repeat(segmentCount) {
                add(last() + local[it].distanceTo(local[(it + 1) % local.size]))
            }
        }
        lapDistanceMeters = cumulative.last()
        totalDistanceMeters = lapDistanceMeters * options.laps
        // Metres times seconds per kilometre gives milliseconds: a 400 m lap at 300 s/km, run
        // twice, takes 800 × 300 = 240000 ms.
        durationMillis = ceil(totalDistanceMeters * options.paceSecondsPerKm).toLong()
        require(durationMillis > 0) { "路线时长须大于零" }
    }

    fun positionAt(elapsedMillis: Long): SamplePosition {
        val clamped = elapsedMillis.coerceIn(0L, durationMillis)
        // At or past the end, a closed route rests back on its first point and an open one on its
        // last.
        if (clamped == durationMillis) {
            val end = if (closed) points.first() else points.last()
            return SamplePosition(end, totalDistanceMeters, clamped, options.laps, true)
        }
        // Continuing the example, 150000 ms at 300 s/km is 500 m, which is lap index 1 with 100 m
        // into that lap.
        val distance = clamped.toDouble() / options.paceSecondsPerKm
        // The cap keeps lap within laps − 1, so local is never measured from a lap beyond the
        // last.
        val lap = (distance / lapDistanceMeters).toInt().coerceAtMost(options.laps - 1)
        val local = distance - lapDistanceMeters * lap
        val rawSegment = cumulative.binarySearch(local)
        // A miss returns minus the insertion point minus one, so -raw-2 is the index of the last
        // cumulative entry below local, which is the segment containing it. The clamp keeps
        // segment + 1 in range.
        val segment = (if (rawSegment >= 0) rawSegment else -rawSegment - 2).coerceIn(0, cumulative.lastIndex - 1)
        val fraction = ((local - cumulative[segment]) / (cumulative[segment + 1] - cumulative[segment])).coerceIn(0.0, 1.0)
        return SamplePosition(
            point = Geometry.interpolate(points[segment], points[(segment + 1) % points.size], fraction),
            distanceMeters = distance,
            elapsedMillis = clamped,
            lap = lap + 1,
            finished = false,
        )
    }
}
