/*
 * Decodes maintainer school configs built from demoConfig, which takes an edit applied to the
 * parsed JSON. Each refusal changes one field through the school, route, point and coordinate
 * accessors and expects an exact message. It also covers the songjiang preset order rule, the
 * UTF-8 size cap, and the shipped presets, which decode only when unconfigured points are allowed.
 */
package cn.dravitro.route.data

import cn.dravitro.route.GeoPoint
import cn.dravitro.route.PointKind
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** A valid maintainer config: school demo, closed route demo-loop A → t1 → B → C → D, about 190 × 220 m. */
internal fun demoConfig(edit: JSONObject.() -> Unit = {}): String = JSONObject(
    """{"schemaVersion":1,"coordinateSystem":"WGS84","schools":[{"id":"demo","name":"示例大学","campus":"东校区",
    "campusId":"east","defaultRouteId":"demo-loop","routes":[{"id":"demo-loop","name":"东区环线","closed":true,"points":[
    {"id":"A","coordinate":{"latitude":31.0,"longitude":121.0}},
    {"id":"t1","coordinate":{"latitude":31.0,"longitude":121.001},"kind":"TURNING_POINT"},
    {"id":"B","coordinate":{"latitude":31.0,"longitude":121.002},"kind":"CHECKPOINT"},
    {"id":"C","coordinate":{"latitude":31.002,"longitude":121.002}},
    {"id":"D","coordinate":{"latitude":31.002,"longitude":121.0}}]}]}]}""",
).apply(edit).toString()

class SchoolConfigTest {
    // These accessors reach the first school, its first route, and a point by index, so each edit
    // stays one line.
    private val JSONObject.school get() = getJSONArray("schools").getJSONObject(0)
    private val JSONObject.route get() = school.getJSONArray("routes").getJSONObject(0)
    private fun JSONObject.point(i: Int) = route.getJSONArray("points").getJSONObject(i)
    private fun JSONObject.coordinate(i: Int) = point(i).getJSONObject("coordinate")

    private fun refuses(message: String, edit: JSONObject.() -> Unit) =
        assertEquals(message, assertThrows(IllegalArgumentException::class.java) { SchoolConfig.decode(demoConfig(edit)) }.message)

    @Test
    fun decodesAValidConfig() {
        val preset = SchoolConfig.decode(demoConfig()).single()
        assertEquals(listOf("demo", "示例大学", "东校区", "east", "demo-loop"), listOf(preset.id, preset.name, preset.campus, preset.campusId, preset.defaultRouteId))
        val route = preset.routes.single()
        // Points without a kind decode as CHECKPOINT.
        assertEquals(listOf(PointKind.CHECKPOINT, PointKind.TURNING_POINT, PointKind.CHECKPOINT, PointKind.CHECKPOINT, PointKind.CHECKPOINT), route.points.map { it.kind })
        assertEquals(GeoPoint(31.002, 121.002), route.points[3].coordinate)
        assertEquals("demo" to true, route.schoolId to route.closed)
        // The songjiang preset rule: A first, checkpoints A, B, C, D, turning points allowed between.
        SchoolConfig.decode(demoConfig { school.put("id", "ecupl").put("campusId", "songjiang") })
    }

    @Test
    fun refusesWrongTypesMissingFieldsDuplicatesAndBadCoordinates() {
        refuses("字段 schemaVersion 须为整数") { put("schemaVersion", "1") }
        refuses("不支持的配置版本") { put("schemaVersion", 2) }
        refuses("坐标系必须明确为 WGS84；请先完成可靠转换") { put("coordinateSystem", "GCJ-02") }
        refuses("学校数量无效") { put("schools", JSONArray()) }
        refuses("字段 id 须为字符串") { school.put("id", 7) }
        refuses("字段 name 须为字符串") { route.remove("name") }
        refuses("字段 closed 须为布尔值") { route.put("closed", "true") }
        refuses("字段 latitude 须为数值") { coordinate(0).put("latitude", "31.0") }
        refuses("标识无效") { school.put("id", "demo school") }
        refuses("名称无效") { school.put("name", "  ") }
        // 121 characters are over the name limit.
        refuses("名称无效") { route.put("name", "路".repeat(121)) }
        refuses("点类型必须为 CHECKPOINT 或 TURNING_POINT") { point(1).put("kind", "turning_point") }
        // Removing index 4 and then 3 leaves three points.
        refuses("预设点数无效") { route.getJSONArray("points").apply { remove(4); remove(3) } }
        refuses("点标识重复") { point(4).put("id", "A") }
        refuses("默认路线不存在") { school.put("defaultRouteId", "other") }
        refuses("路线标识重复") { school.getJSONArray("routes").put(JSONObject(route.toString())) }
        refuses("学校标识重复") { getJSONArray("schools").put(JSONObject(school.toString())) }
        // A second school with a new id still repeats route demo-loop.
        refuses("路线标识须全局唯一") { getJSONArray("schools").put(JSONObject(school.toString()).put("id", "other")) }
        refuses("经纬度无效") { coordinate(2).put("longitude", 181) }
        // Latitude 85 is refused as polar, though it is a valid latitude.
        refuses("暂不支持极地区域") { coordinate(0).put("latitude", 85) }
        // 0.1° of latitude is about 11 km, outside the 10 km limit.
        refuses("路线超出 10 公里校区范围") { coordinate(3).put("latitude", 31.1) }
        refuses("点位坐标待配置") { point(2).put("coordinate", JSONObject.NULL) }
        val songjiang = "松江预设须从 A 开始，检查点顺序为 A → B → C → D → A；可在检查点之间加入转折点"
        // Making B a turning point breaks the A, B, C, D checkpoint order. An open route also
        // fails this rule.
        refuses(songjiang) { school.put("id", "ecupl").put("campusId", "songjiang"); point(2).put("kind", "TURNING_POINT") }
        refuses(songjiang) { school.put("id", "ecupl").put("campusId", "songjiang"); route.put("closed", false) }
        // A missing points array only has to throw something.
        assertThrows(Exception::class.java) { SchoolConfig.decode(demoConfig { route.remove("points") }) }
        // The cap counts UTF-8 bytes: 1.8 M characters here are 5.4 MB.
        assertEquals("配置文件过大", assertThrows(IllegalArgumentException::class.java) { SchoolConfig.decode(demoConfig() + "名".repeat(1_800_000)) }.message)
        // The shipped presets have no coordinates: readable as defaults, refused as an import.
        val shipped = File("src/main/assets/schools.json").readText()
        assertEquals(null, SchoolConfig.decode(shipped, allowUnconfigured = true).single().routes.single().points[0].coordinate)
        assertThrows(IllegalArgumentException::class.java) { SchoolConfig.decode(shipped) }
    }
}
