package cn.dravitro.route

/**
 * A WGS84 coordinate in degrees; Geometry.validCoordinate says whether it lies on the globe.
 */
data class GeoPoint(val latitude: Double, val longitude: Double)
