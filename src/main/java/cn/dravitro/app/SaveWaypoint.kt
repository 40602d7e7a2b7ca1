/*
 * Saves the waypoint route now being captured, then stops capture. With no editingId it creates a
 * new route; otherwise it overwrites the route being edited.
 */
package cn.dravitro.app

import androidx.compose.runtime.State
import cn.dravitro.route.data.RoutePreferences
import cn.dravitro.route.data.RouteRepository
import cn.dravitro.route.data.saveWaypointRoute
import cn.dravitro.route.data.updateWaypointRoute
import cn.dravitro.route.runtime.SessionController
import cn.dravitro.route.ui.screens.UiAction
import cn.dravitro.route.waypoint.WaypointController

internal suspend fun saveWaypoint(
    waypoints: WaypointController,
    repo: RouteRepository,
    action: UiAction.WaypointSave,
    controller: SessionController,
    preferences: State<RoutePreferences>,
) {
    // The editability check runs before the capture state is read or anything is written to the
    // repository.
    requireEditable(controller)
    val capture = waypoints.capture.state.value
    val editingId = capture.editingId
    // A new route gets a fresh id from the repository and is selected under the current schoolId.
    if (editingId == null) {
        val id = repo.saveWaypointRoute(
            action.name,
            capture.points.map { it.point },
            capture.closed,
        )
        repo.select(preferences.value.schoolId, id)
        waypoints.stop()
    } else {
        repo.updateWaypointRoute(
            editingId,
            action.name,
            capture.points.map { it.point },
            capture.closed,
        )
        waypoints.stop()
    }
}
