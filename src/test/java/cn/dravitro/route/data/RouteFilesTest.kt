/*
 * Round-trips TrackDocument through RouteFiles JSON and GPX, and checks the exact messages for
 * refused input. sample() builds points with or without times. json() encodes the timed document,
 * edits the JSON tree, and decodes it again, so each refusal changes exactly one field.
 */
package cn.dravitro.route.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.dravitro.route.GeoPoint
import java.io.InputStream
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RouteFilesTest {
    private val start = 1_700_000_000_123L
    /**
     * Timed samples have elapsed i*1000 ms and a timestamp of start plus the same. Untimed ones
     * have both null. Altitude is 4.5 + i.
     */
    private fun sample(i: Int, timed: Boolean = true) =
        TrackSample(GeoPoint(31.0 + i * 0.0001, 121.0 + i * 0.00005), if (timed) i * 1000L else null, if (timed) start + i * 1000L else null, altitudeMeters = 4.5 + i)
    /**
     * The name has the XML special characters <, & and ", which the GPX writer must escape. The
     * second segment holds only sample 3.
     */
    private val timed = TrackDocument("晨跑 <A&B> \"1\"", start, listOf(listOf(sample(0), sample(1)), listOf(sample(3))))

    private fun gpx(body: String, head: String = "<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\">") = "$head$body</gpx>"
    private fun refuses(message: String, read: () -> Any) = assertEquals(message, assertThrows(IllegalArgumentException::class.java) { read() }.message)
    private fun json(edit: JSONObject.() -> Unit) = RouteFiles.decodeJson(JSONObject(RouteFiles.encodeJson(timed)).apply(edit).toString())

    @Test
    fun jsonAndGpxKeepTheTrack() {
        val full = timed.copy(
            segments = listOf(listOf(sample(0).copy(accuracyMeters = 3.4f, speedMetersPerSecond = 2.5f, bearingDegrees = 359.9f), sample(1))),
            waypoint = true,
            closed = true,
        )
        // Accuracy, speed, bearing, waypoint and closed survive the JSON round trip.
        assertEquals(full, RouteFiles.decodeJson(RouteFiles.encodeJson(full)))
        assertEquals(timed, RouteFiles.decodeGpx(RouteFiles.encodeGpx(timed)))
        val sketch = TrackDocument("草图", start, listOf(listOf(sample(0, false), sample(1, false))))
        assertEquals(sketch, RouteFiles.decodeGpx(RouteFiles.encodeGpx(sketch)))
        // A GPX from elsewhere: elapsed time counts from the first timed point, which also dates it.
        val other = RouteFiles.decodeGpx(
            gpx("<trk><trkseg><trkpt lat=\" 31.0 \" lon=\"121.0\"><time>2024-01-01T08:00:05+08:00</time></trkpt>" +
                "<trkpt lat=\"31.0001\" lon=\"121.0\"><time>2024-01-01T00:00:07.5Z</time></trkpt></trkseg></trk>"),
        )
        assertEquals("GPX 轨迹", other.name)
        assertEquals(Instant.parse("2024-01-01T00:00:05Z").toEpochMilli(), other.createdAtMillis)
        assertEquals(listOf(0L, 2500L), other.segments.single().map { it.elapsedMillis })
        // A leading byte order mark is stripped.
        assertEquals("{}", RouteFiles.readBounded("\uFEFF{}".byteInputStream()))
    }

    @Test
    fun refusesBadFiles() {
        // Returns zeros without end, so only the size cap can stop the read.
        val endless = object : InputStream() {
            override fun read() = 0
            override fun read(b: ByteArray, off: Int, len: Int) = len
        }
        refuses("文件过大") { RouteFiles.readBounded(endless) }
        // 0xC3 followed by 0x28 is not a valid UTF-8 sequence.
        refuses("文件须为 UTF-8 文本") { RouteFiles.readBounded(byteArrayOf(0x7b, 0xc3.toByte(), 0x28, 0x7d).inputStream()) }
        refuses("不支持的轨迹文件版本") { json { put("schemaVersion", 2) } }
        refuses("轨迹分段无效") { json { remove("segments") } }
        refuses("缺少创建时间") { json { remove("createdAtMillis") } }
        refuses("字段 elapsedMillis 须为整数") { json { getJSONArray("segments").getJSONArray(0).getJSONObject(0).put("elapsedMillis", 1.5) } }
        refuses("字段 latitude 须为数值") { json { getJSONArray("segments").getJSONArray(0).getJSONObject(0).put("latitude", "31") } }
        refuses("字段 waypoint 须为布尔值") { json { put("waypoint", 1) } }
        val point = "<trkpt lat=\"31\" lon=\"121\"/>"
        // A DOCTYPE is refused before any entity could be read.
        refuses("GPX 不得包含 DOCTYPE") { RouteFiles.decodeGpx("<!DOCTYPE gpx [<!ENTITY x \"y\">]>" + gpx("<trk><trkseg>$point</trkseg></trk>")) }
        refuses("仅支持 GPX 1.1") { RouteFiles.decodeGpx(gpx("", "<gpx version=\"1.0\" xmlns=\"http://www.topografix.com/GPX/1/0\">")) }
        refuses("GPX 中没有轨迹点") { RouteFiles.decodeGpx(gpx("<trk><trkseg></trkseg></trk>")) }
        // A trkpt directly under trk is refused, both alone and after a valid trkseg.
        refuses("GPX 航点须位于 trkseg 内") { RouteFiles.decodeGpx(gpx("<trk>$point</trk>")) }
        refuses("GPX 航点须位于 trkseg 内") { RouteFiles.decodeGpx(gpx("<trk><trkseg>$point</trkseg>$point</trk>")) }
        refuses("GPX 纬度无效") { RouteFiles.decodeGpx(gpx("<trk><trkseg><trkpt lon=\"121\"/></trkseg></trk>")) }
        refuses("GPX 时间无效") { RouteFiles.decodeGpx(gpx("<trk><trkseg><trkpt lat=\"31\" lon=\"121\"><time>yesterday</time></trkpt></trkseg></trk>")) }
        refuses("GPX 海拔无效") { RouteFiles.decodeGpx(gpx("<trk><trkseg><trkpt lat=\"31\" lon=\"121\"><ele>high</ele></trkpt></trkseg></trk>")) }
    }
}
