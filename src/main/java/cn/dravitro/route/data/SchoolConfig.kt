/*
 * Turns a JSON school-preset document into a list of SchoolPreset values, failing the whole
 * document with IllegalArgumentException at the first problem found. decode checks size, syntax
 * and header fields, then walks schools, routes and points in nested maps, building
 * RouteDefinition and RoutePoint objects and checking counts, duplicate ids and route validity at
 * each level. The typed helpers at the bottom read each scalar field, and identifier and label
 * constrain the strings. Checks that span schools run only after every school has been built.
 */
package cn.dravitro.route.data

import cn.dravitro.route.GeoPoint
import cn.dravitro.route.PointKind
import cn.dravitro.route.RouteDefinition
import cn.dravitro.route.RoutePoint
import cn.dravitro.route.RouteSource
import cn.dravitro.route.RouteValidation
import cn.dravitro.route.SchoolPreset
import org.json.JSONArray
import org.json.JSONObject

object SchoolConfig {
    fun decode(text: String, allowUnconfigured: Boolean = false): List<SchoolPreset> {
        // The limit counts UTF-8 bytes rather than characters, so Chinese text reaches it about
        // three times sooner than its length suggests.
        if (text.toByteArray(Charsets.UTF_8).size > 5 * 1024 * 1024) throw IllegalArgumentException("配置文件过大")
        JsonSyntax.validate(text)
        val root = JSONObject(text)
        // integerValue accepts only an Int, so a version written as 1.0 is rejected.
        if (integerValue(root, "schemaVersion") != 1) throw IllegalArgumentException("不支持的配置版本")
        if (stringValue(root, "coordinateSystem") != "WGS84") throw IllegalArgumentException("坐标系必须明确为 WGS84；请先完成可靠转换")
        val schools = root.getJSONArray("schools")
        if (schools.length() !in 1..100) throw IllegalArgumentException("学校数量无效")
        val parsed = (0 until schools.length()).map { index ->
            val school = schools.getJSONObject(index)
            val schoolId = identifier(stringValue(school, "id"))
            val routes = school.getJSONArray("routes")
            if (routes.length() !in 1..100) throw IllegalArgumentException("路线数量无效")
            val parsedRoutes = (0 until routes.length()).map { routeIndex ->
                val route = routes.getJSONObject(routeIndex)
                val points = route.getJSONArray("points")
                if (points.length() !in 4..2048) throw IllegalArgumentException("预设点数无效")
                val routeId = identifier(stringValue(route, "id"))
                val definition = RouteDefinition(
                    routeId, label(stringValue(route, "name")), schoolId, RouteSource.PRESET,
                    (0 until points.length()).map { pointIndex ->
                        val point = points.getJSONObject(pointIndex)
                        RoutePoint(
                            identifier(stringValue(point, "id")),
                            if (point.isNull("coordinate")) null
                            else point.getJSONObject("coordinate").let { GeoPoint(numberValue(it, "latitude"), numberValue(it, "longitude")) },
                            if (point.has("kind")) PointKind.entries.firstOrNull { it.name == stringValue(point, "kind") } ?: throw IllegalArgumentException("点类型必须为 CHECKPOINT 或 TURNING_POINT")
                            else PointKind.CHECKPOINT
                        )
                    },
                    booleanValue(route, "closed")
                )
                // Point ids only need to be unique within their own route.
                if (definition.points.map { it.id }.distinct().size != definition.points.size) throw IllegalArgumentException("点标识重复")
                // Routes without any coordinates skip validation when unconfigured presets are allowed
                val validation = if (allowUnconfigured && definition.points.all { it.coordinate == null }) null else RouteValidation.validate(definition)
                // A null validation means the check was skipped, and only an invalid result
                // throws, with all issue messages joined.
                if (validation?.isValid == false) throw IllegalArgumentException(validation.issues.joinToString { it.message })
                // For this campus, closed route A, t1, B, C, D passes because turning points are
                // dropped before the checkpoint order is compared.
                if (schoolId == "ecupl" && stringValue(school, "campusId") == "songjiang") {
                    val starts = definition.closed && definition.points.first().id == "A"
                    val checkpoints = definition.points.filter { it.kind == PointKind.CHECKPOINT }.map { it.id }
                    if (!starts || checkpoints != listOf("A", "B", "C", "D")) throw IllegalArgumentException("松江预设须从 A 开始，检查点顺序为 A → B → C → D → A；可在检查点之间加入转折点")
                }
                definition
            }
            // Route ids are checked within the school here and across all schools after parsing.
            if (parsedRoutes.map { it.id }.distinct().size != parsedRoutes.size) throw IllegalArgumentException("路线标识重复")
            val defaultRouteId = stringValue(school, "defaultRouteId")
            if (parsedRoutes.none { it.id == defaultRouteId }) throw IllegalArgumentException("默认路线不存在")
            SchoolPreset(schoolId, label(stringValue(school, "name")), label(stringValue(school, "campus")), parsedRoutes, defaultRouteId, 1, identifier(stringValue(school, "campusId")))
        }
        if (parsed.map { it.id }.distinct().size != parsed.size) throw IllegalArgumentException("学校标识重复")
        if (parsed.flatMap { it.routes }.map { it.id }.distinct().size != parsed.sumOf { it.routes.size }) throw IllegalArgumentException("路线标识须全局唯一")
        return parsed
    }

    /**
     * Accepts 1 to 80 ASCII letters, digits, underscores or hyphens; nothing is trimmed first.
     */
    internal fun identifier(s: String) = s.takeIf { it.matches(Regex("[A-Za-z0-9_-]{1,80}")) } ?: throw IllegalArgumentException("标识无效")
    /**
     * Length is checked before trimming, so a padded label can count toward the 120 limit and then
     * be returned shorter.
     */
    internal fun label(s: String) = s.takeIf { it.isNotBlank() && it.length <= 120 }?.trim() ?: throw IllegalArgumentException("名称无效")

    // The value helpers accept only the exact JSON type; org.json's own getters would convert.
    internal fun stringValue(o: JSONObject, key: String): String =
        o.opt(key) as? String ?: throw IllegalArgumentException("字段 $key 须为字符串")

    internal fun integerValue(o: JSONObject, key: String): Int =
        o.opt(key) as? Int ?: throw IllegalArgumentException("字段 $key 须为整数")

    /**
     * Any JSON number, integer included, is accepted, but NaN and infinities are rejected.
     */
    internal fun numberValue(o: JSONObject, key: String): Double =
        (o.opt(key) as? Number)?.toDouble()?.takeIf { it.isFinite() } ?: throw IllegalArgumentException("字段 $key 须为数值")

    internal fun booleanValue(o: JSONObject, key: String): Boolean =
        o.opt(key) as? Boolean ?: throw IllegalArgumentException("字段 $key 须为布尔值")
}
