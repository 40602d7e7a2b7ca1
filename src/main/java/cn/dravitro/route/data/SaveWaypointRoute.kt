/*
 * Builds a waypoint RouteDefinition from the given points and rejects it unless it validates. It
 * then stores the points as a one-segment track under the same random id and returns that id.
 */
package cn.dravitro.route.data

import cn.dravitro.route.GeoPoint
import cn.dravitro.route.PointKind
import cn.dravitro.route.RouteDefinition
import cn.dravitro.route.RoutePoint
import cn.dravitro.route.RouteSource
import cn.dravitro.route.RouteValidation
import java.util.UUID

/** Checks the points as a waypoint route under [id]; throws IllegalArgumentException when invalid. */
private fun validateWaypointRoute(id: String, name: String, points: List<GeoPoint>, closed: Boolean) {
    require(points.size >= 2) { "标点路线至少需要 2 个点" }
    // Each point becomes a checkpoint named by its position, so three points give p1, p2 and p3.
    val definition = RouteDefinition(
        id = id,
        name = name,
        schoolId = "personal",
        source = RouteSource.WAYPOINT,
        points = points.mapIndexed { i, p -> RoutePoint("p${i + 1}", p, PointKind.CHECKPOINT) },
        closed = closed,
    )
    val validation = RouteValidation.validate(definition)
    // On failure this throws IllegalArgumentException whose message joins every issue's message
    // with the default ", " separator.
    require(validation.isValid) { validation.issues.joinToString { it.message } }
}

internal suspend fun RouteRepository.saveWaypointRoute(name: String, points: List<GeoPoint>, closed: Boolean): String {
    val id = UUID.randomUUID().toString()
    validateWaypointRoute(id, name, points, closed)
    // The waypoints form a single segment of the stored track.
    val document = TrackDocument(
        name = SchoolConfig.label(name),
        createdAtMillis = System.currentTimeMillis(),
        segments = listOf(points.map { TrackSample(it, null, null) }),
        waypoint = true,
        closed = closed,
    )
    // The entity reuses the definition's id, so the validated route and the stored track share one
    // key.
    dao.putTrack(
        TrackEntity(
            id = id,
            name = document.name,
            createdAtMillis = document.createdAtMillis,
            json = RouteFiles.encodeJson(document.validated()),
            previewOnly = false,
        ),
    )
    return id
}

/** Replaces the points, name and closed flag of a stored waypoint route, keeping its id and date. */
internal suspend fun RouteRepository.updateWaypointRoute(id: String, name: String, points: List<GeoPoint>, closed: Boolean) {
    val current = document(id)
    check(current.waypoint) { "不是标点路线" }
    validateWaypointRoute(id, name, points, closed)
    val document = current.copy(
        name = SchoolConfig.label(name),
        segments = listOf(points.map { TrackSample(it, null, null) }),
        closed = closed,
    )
    check(dao.renameTrack(id, document.name, RouteFiles.encodeJson(document.validated())) == 1) { "轨迹已删除，无法保存" }
}
