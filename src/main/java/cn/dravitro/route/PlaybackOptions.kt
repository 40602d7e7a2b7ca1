package cn.dravitro.route

/**
 * Pace in seconds per kilometre and the lap count; RouteTimeline checks the ranges.
 */
data class PlaybackOptions(val paceSecondsPerKm: Int, val laps: Int)
