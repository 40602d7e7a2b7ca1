/*
 * Groups a school's routes; defaultRouteId falls back to the first route's id, or null when routes
 * is empty, and campusId falls back to id.
 */
package cn.dravitro.route

data class SchoolPreset(
    val id: String,
    val name: String,
    val campus: String,
    val routes: List<RouteDefinition>,
    val defaultRouteId: String? = routes.firstOrNull()?.id,
    val configVersion: Int = 1,
    val campusId: String = id,
)
