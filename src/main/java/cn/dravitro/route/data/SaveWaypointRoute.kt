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

internal suspend fun RouteRepository.saveWaypointRoute(points: List<GeoPoint>, name: String, closed: Boolean): String {
    require(points.size >= 2) { "标点路线至少需要 2 个点" }
    val id = UUID.randomUUID().toString()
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
    // The waypoints form a single segment of the stored track.
    val document = TrackDocument(
        name = SchoolConfig.label(name),
        createdAtMillis = System.currentTimeMillis(),
        segments = listOf(points.map { TrackSample(it, null, null) }),
        previewOnly = true,
        closedLoop = closed,
    )
    // The entity reuses the definition's id, so the validated route and the stored track share one
    // key.
    dao.putTrack(
        TrackEntity(
            id = id,
            name = document.name,
            createdAtMillis = document.createdAtMillis,
            payload = RouteFiles.encodeJson(document.validated()),
            previewOnly = false,
            personal = true,
        ),
    )
    return id
}
