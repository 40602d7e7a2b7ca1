/*
 * Holds one route point: an id that validation requires to be unique within a route, an optional
 * coordinate and a kind.
 */
package cn.dravitro.route

data class RoutePoint(
    val id: String,
    val coordinate: GeoPoint?,
    val kind: PointKind,
)
