/*
 * Turns a stream of location fixes into averaged waypoints. onLocation records the latest fix, and
 * during a window opened by mark it also buffers good fixes. A coroutine on the supplied scope
 * then calls finishMark, which averages the buffer into one Waypoint. All results go out through a
 * single StateFlow, while the buffer, clock and collectStart are private state shared by
 * onLocation, mark and finishMark. The remaining methods reorder, trim, load or clear the finished
 * list.
 */
package cn.dravitro.route.waypoint

import cn.dravitro.route.GeoPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.math.sqrt

class WaypointCapture(private val scope: CoroutineScope) {
    private val mutable = MutableStateFlow(WaypointCaptureState())
    val state: StateFlow<WaypointCaptureState> = mutable.asStateFlow()
    private var clock = 0L
    private var collectStart = 0L
    private val buffer = mutableListOf<Triple<GeoPoint, Float, Long>>()
    private var markJob: Job? = null

    fun onLocation(point: GeoPoint, accuracyMeters: Float?, atMillis: Long, provider: String? = null) {
        clock = atMillis
        // A fix joins the buffer only if its accuracy is known, at most 10 m, and it arrives
        // within 3000 ms of the mark; with collectStart 1000, a fix at 4000 is kept and one at
        // 4001 is not.
        if (state.value.collecting && accuracyMeters != null && accuracyMeters <= 10f && atMillis - collectStart <= 3000L) {
            buffer += Triple(point, accuracyMeters, atMillis)
        }
        mutable.value = state.value.copy(latestPoint = point, latestAccuracy = accuracyMeters, bufferedSamples = buffer.size, provider = provider)
    }

    fun mark() {
        if (!state.value.markEnabled) return
        buffer.clear()
        // markEnabled needs a non-null accuracy, and onLocation always sets the point and accuracy
        // together, so neither value is null here.
        buffer += Triple(state.value.latestPoint!!, state.value.latestAccuracy!!, clock)
        collectStart = clock
        mutable.value = state.value.copy(collecting = true, bufferedSamples = 1)
        // The delay runs on coroutine time, while the buffer window is measured with fix
        // timestamps. A job left from a mark cut short by reset or loadForEdit is cancelled first.
        markJob?.cancel()
        markJob = scope.launch {
            delay(3000L)
            finishMark()
        }
    }

    private fun finishMark() {
        // Returns early if collecting was cleared first, for example by reset or loadForEdit.
        if (!state.value.collecting) return
        val samples = buffer.toList()
        val point = GeoPoint(samples.map { it.first.latitude }.average(), samples.map { it.first.longitude }.average())
        // Mean accuracy scaled down by the square root of the sample count, floored at 0.1 m.
        val accuracy = (samples.map { it.second }.average() / sqrt(samples.size.toDouble())).toFloat().coerceAtLeast(0.1f)
        // Example: three samples with a mean accuracy of 6 m give 6 / √3, about 3.46 m.
        mutable.value = state.value.copy(collecting = false, bufferedSamples = 0, points = state.value.points + Waypoint(point, accuracy, samples.size))
    }

    fun undo() {
        // Ignored while collecting; on an empty list it leaves the list empty.
        if (!state.value.collecting) mutable.value = state.value.copy(points = state.value.points.dropLast(1))
    }

    fun beginOrdering() {
        if (state.value.canFinish) mutable.value = state.value.copy(ordering = true)
    }

    fun backToCapture() {
        mutable.value = state.value.copy(ordering = false)
    }

    fun move(from: Int, to: Int) {
        val points = state.value.points
        if (from !in points.indices || to !in points.indices || from == to) return
        // The target index applies after the removal, so moving 0 to 2 turns [A, B, C] into [B, C,
        // A].
        val next = points.toMutableList().apply { add(to, removeAt(from)) }
        mutable.value = state.value.copy(points = next)
    }

    fun setClosed(closed: Boolean) {
        mutable.value = state.value.copy(closed = closed)
    }

    fun loadForEdit(id: String, name: String, points: List<GeoPoint>, closed: Boolean) {
        buffer.clear()
        // Loaded points get accuracy 0 and one sample each, and the editor opens directly in
        // ordering mode.
        mutable.value = WaypointCaptureState(
            points = points.map { Waypoint(it, 0f, 1) },
            ordering = true,
            closed = closed,
            editingId = id,
            editName = name,
        )
    }

    fun reset() {
        buffer.clear()
        mutable.value = WaypointCaptureState()
    }
}
