/*
 * A ViewModel that owns one WaypointCapture and at most one AndroidWaypointLocation, whose
 * callback passes each fix to onLocation. Call start before fixes can arrive. stop releases the
 * location source and resets the capture, and onCleared calls stop.
 */
package cn.dravitro.route.waypoint

import android.content.Context
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow

class WaypointController(
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
) : ViewModel() {
    val capture = WaypointCapture(scope)
    val state: StateFlow<WaypointCaptureState> = capture.state
    private var location: AndroidWaypointLocation? = null

    fun start(context: Context) {
        // A repeated start does nothing until stop clears the location source.
        if (location != null) return
        location = AndroidWaypointLocation(context) { point, accuracy, at, provider ->
            capture.onLocation(point, accuracy, at, provider)
        }.also { it.start() }
    }

    fun stop() {
        location?.stop()
        location = null
        capture.reset()
    }

    override fun onCleared() = stop()
}
