package cn.dravitro.route

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Campus-scale geometry: great-circle distances and an equirectangular projection to local metres.
 */
object Geometry {
    private const val EARTH_RADIUS_METERS = 6_371_008.8

    /** Projects around the centre of the points' bounding box; one degree east shrinks by cos(latitude). */
    fun project(points: List<GeoPoint>): List<LocalPoint> {
        if (points.isEmpty()) return emptyList()
        val centreLatitude = (points.minOf { it.latitude } + points.maxOf { it.latitude }) / 2
        val centreLongitude = (points.minOf { it.longitude } + points.maxOf { it.longitude }) / 2
        val east = cos(Math.toRadians(centreLatitude)) * EARTH_RADIUS_METERS
        return points.map {
            LocalPoint(
                Math.toRadians(it.longitude - centreLongitude) * east,
                Math.toRadians(it.latitude - centreLatitude) * EARTH_RADIUS_METERS,
            )
        }
    }

    /** Haversine distance; within campus scale it agrees with [project] to well under a metre. */
    fun distanceMeters(a: GeoPoint, b: GeoPoint): Double {
        val dLatitude = Math.toRadians(b.latitude - a.latitude)
        val dLongitude = Math.toRadians(b.longitude - a.longitude)
        val h = sin(dLatitude / 2).let { it * it } +
            cos(Math.toRadians(a.latitude)) * cos(Math.toRadians(b.latitude)) * sin(dLongitude / 2).let { it * it }
        return 2 * EARTH_RADIUS_METERS * asin(min(1.0, sqrt(h)))
    }

    /** Linear in degrees, which is exact enough for the short legs of a campus route. */
    fun interpolate(a: GeoPoint, b: GeoPoint, fraction: Double): GeoPoint = GeoPoint(
        a.latitude + (b.latitude - a.latitude) * fraction,
        a.longitude + (b.longitude - a.longitude) * fraction,
    )

    fun validCoordinate(p: GeoPoint): Boolean =
        p.latitude.isFinite() && p.longitude.isFinite() && abs(p.latitude) <= 90.0 && abs(p.longitude) <= 180.0

    /** One lap; a closed route includes the leg from the last point back to the first. */
    fun lengthMeters(route: RouteDefinition): Double {
        val points = route.points.mapNotNull { it.coordinate }
        val legs = points.zipWithNext { a, b -> distanceMeters(a, b) }.sum()
        return if (route.closed && points.size > 1) legs + distanceMeters(points.last(), points.first()) else legs
    }
}
