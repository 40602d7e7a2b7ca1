/*
 * Holds one immutable set of route settings, each with a default: the chosen school and route,
 * pace, lap count and mode flags.
 */
package cn.dravitro.route.data

/**
 * The default pace of 480 seconds per kilometre works out to 8:00 per kilometre.
 */
data class RoutePreferences(
    val schoolId: String = "ecupl",
    val routeId: String = "ecupl-songjiang-abcd",
    val paceSecondsPerKm: Int = 480,
    val laps: Int = 1,
    val selectionConfirmed: Boolean = false,
    val reduceMotion: Boolean = false,
    val pacedMode: Boolean = false
)
