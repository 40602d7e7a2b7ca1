package cn.dravitro.app

import cn.dravitro.route.data.RouteRepository
import cn.dravitro.route.data.TrackDocument
import cn.dravitro.route.ui.screens.UiAction
import cn.dravitro.route.waypoint.WaypointController

/** 只有标点路线可以载入编辑；各分段的采样点被展平成一条点序列。 */
internal suspend fun RouteRepository.waypointEditAction(value: UiAction.WaypointEdit, waypoints: WaypointController) { val track: TrackDocument = document(value.id); check(track.waypoint) { "不是标点路线" }; waypoints.capture.loadForEdit(value.id, track.name, track.segments.flatten().map { it.point }, track.closed) }
