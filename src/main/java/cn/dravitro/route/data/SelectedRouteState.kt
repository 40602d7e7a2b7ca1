/*
 * Holds a route id with its availability and a reason.
 */
package cn.dravitro.route.data

data class SelectedRouteState(
    val routeId: String,
    val availability: RouteAvailability,
    val reason: String
)
