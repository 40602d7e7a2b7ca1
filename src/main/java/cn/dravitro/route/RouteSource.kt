/*
 * Names where a route came from; only PRESET routes get pace-based playback.
 */
package cn.dravitro.route

enum class RouteSource { PRESET, RECORDED, IMPORTED, WAYPOINT }
