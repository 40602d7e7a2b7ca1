package cn.dravitro.route.data

/**
 * Whether the selected route can play: READY plays, PREVIEW_ONLY lacks times, the rest need a fix.
 */
enum class RouteAvailability { READY, INVALID, UNCONFIGURED, PREVIEW_ONLY, MISSING }
