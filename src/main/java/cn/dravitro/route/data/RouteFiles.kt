/*
 * Reads picked files as bounded UTF-8 text and converts TrackDocument to and from the track JSON
 * (schemaVersion 1) and GPX 1.1 (trk / trkseg / trkpt with ele and time).
 */
package cn.dravitro.route.data

import android.util.Xml
import cn.dravitro.route.GeoPoint
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.StringReader
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.time.Instant
import java.time.OffsetDateTime

internal object RouteFiles {
    // 100 000 samples stay well below this in either format.
    private const val MAX_BYTES = 32 * 1024 * 1024
    private const val GPX_NAMESPACE = "http://www.topografix.com/GPX/1/1"

    fun readBounded(input: InputStream): String {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            out.write(buffer, 0, count)
            require(out.size() <= MAX_BYTES) { "文件过大" }
        }
        val text = try {
            Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(out.toByteArray())).toString()
        } catch (e: CharacterCodingException) {
            throw IllegalArgumentException("文件须为 UTF-8 文本", e)
        }
        return text.removePrefix("\uFEFF")
    }

    fun encodeJson(document: TrackDocument): String = JSONObject()
        .put("schemaVersion", 1)
        .put("name", document.name)
        .put("createdAtMillis", document.createdAtMillis)
        .put("waypoint", document.waypoint)
        .put("closed", document.closed)
        .put("segments", JSONArray().apply {
            document.segments.forEach { segment -> put(JSONArray().apply { segment.forEach { put(sampleJson(it)) } }) }
        })
        .toString()

    // Absent values are left out; floats go through their shortest text so 3.4f is written as 3.4.
    private fun sampleJson(sample: TrackSample) = JSONObject().apply {
        put("latitude", sample.point.latitude)
        put("longitude", sample.point.longitude)
        sample.elapsedMillis?.let { put("elapsedMillis", it) }
        sample.timestampMillis?.let { put("timestampMillis", it) }
        sample.accuracyMeters?.let { put("accuracyMeters", it.toString().toDouble()) }
        sample.speedMetersPerSecond?.let { put("speedMetersPerSecond", it.toString().toDouble()) }
        sample.bearingDegrees?.let { put("bearingDegrees", it.toString().toDouble()) }
        sample.altitudeMeters?.let { put("altitudeMeters", it) }
    }

    fun decodeJson(text: String): TrackDocument {
        JsonSyntax.validate(text)
        val root = JSONObject(text)
        require(SchoolConfig.integerValue(root, "schemaVersion") == 1) { "不支持的轨迹文件版本" }
        val segments = root.opt("segments") as? JSONArray ?: throw IllegalArgumentException("轨迹分段无效")
        return TrackDocument(
            SchoolConfig.stringValue(root, "name"),
            longValue(root, "createdAtMillis") ?: throw IllegalArgumentException("缺少创建时间"),
            (0 until segments.length()).map { i ->
                val segment = segments.opt(i) as? JSONArray ?: throw IllegalArgumentException("轨迹分段无效")
                (0 until segment.length()).map { j ->
                    val o = segment.opt(j) as? JSONObject ?: throw IllegalArgumentException("轨迹样本无效")
                    TrackSample(
                        GeoPoint(SchoolConfig.numberValue(o, "latitude"), SchoolConfig.numberValue(o, "longitude")),
                        longValue(o, "elapsedMillis"),
                        longValue(o, "timestampMillis"),
                        optionalNumber(o, "accuracyMeters")?.toFloat(),
                        optionalNumber(o, "speedMetersPerSecond")?.toFloat(),
                        optionalNumber(o, "bearingDegrees")?.toFloat(),
                        optionalNumber(o, "altitudeMeters"),
                    )
                }
            },
            !root.isNull("waypoint") && SchoolConfig.booleanValue(root, "waypoint"),
            !root.isNull("closed") && SchoolConfig.booleanValue(root, "closed"),
        )
    }

    private fun longValue(o: JSONObject, key: String): Long? = if (o.isNull(key)) null else when (val v = o.get(key)) {
        is Int -> v.toLong()
        is Long -> v
        else -> throw IllegalArgumentException("字段 $key 须为整数")
    }

    private fun optionalNumber(o: JSONObject, key: String): Double? = if (o.isNull(key)) null else SchoolConfig.numberValue(o, key)

    fun encodeGpx(document: TrackDocument): String = buildString {
        appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
        appendLine("""<gpx version="1.1" creator="轨迹助手" xmlns="$GPX_NAMESPACE">""")
        appendLine("  <metadata><name>${escape(document.name)}</name><time>${Instant.ofEpochMilli(document.createdAtMillis)}</time></metadata>")
        appendLine("  <trk><name>${escape(document.name)}</name>")
        document.segments.forEach { segment ->
            appendLine("    <trkseg>")
            segment.forEach { sample ->
                append("""      <trkpt lat="${sample.point.latitude.toBigDecimal().toPlainString()}" lon="${sample.point.longitude.toBigDecimal().toPlainString()}">""")
                sample.altitudeMeters?.let { append("<ele>${it.toBigDecimal().toPlainString()}</ele>") }
                sample.timestampMillis?.let { append("<time>${Instant.ofEpochMilli(it)}</time>") }
                appendLine("</trkpt>")
            }
            appendLine("    </trkseg>")
        }
        appendLine("  </trk>")
        appendLine("</gpx>")
    }

    private fun escape(text: String) = text
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * GPX carries wall-clock times only, so elapsed time counts from the first timed point. A GPX
     * without times imports as preview-only.
     */
    fun decodeGpx(text: String): TrackDocument {
        // No DTD, so no entity can expand or reach outside the file.
        require(!text.contains("<!DOCTYPE", ignoreCase = true)) { "GPX 不得包含 DOCTYPE" }
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
        parser.setInput(StringReader(text))
        var name: String? = null
        var createdAt: Long? = null
        val segments = mutableListOf<List<TrackSample>>()
        var segment: MutableList<TrackSample>? = null
        var point: GeoPoint? = null
        var elevation: Double? = null
        var time: Long? = null
        val path = ArrayDeque<String>()
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> {
                    val parent = path.lastOrNull()
                    path.addLast(parser.name)
                    when (parser.name) {
                        "gpx" -> require(parser.namespace == GPX_NAMESPACE && parser.getAttributeValue(null, "version") == "1.1") { "仅支持 GPX 1.1" }
                        "trkseg" -> segment = mutableListOf()
                        "trkpt" -> {
                            point = GeoPoint(
                                parser.getAttributeValue(null, "lat")?.trim()?.toDoubleOrNull() ?: throw IllegalArgumentException("GPX 纬度无效"),
                                parser.getAttributeValue(null, "lon")?.trim()?.toDoubleOrNull() ?: throw IllegalArgumentException("GPX 经度无效"),
                            )
                            elevation = null
                            time = null
                        }
                        "ele" -> if (parent == "trkpt") elevation = parser.nextText().trim().toDoubleOrNull() ?: throw IllegalArgumentException("GPX 海拔无效")
                        "time" -> when (parent) {
                            "trkpt" -> time = gpxTime(parser.nextText())
                            "metadata" -> createdAt = gpxTime(parser.nextText())
                        }
                        "name" -> if (parent == "trk" && name == null) name = parser.nextText().trim()
                    }
                    // nextText() already consumed the end tag.
                    if (parser.eventType == XmlPullParser.END_TAG) path.removeLast()
                }
                XmlPullParser.END_TAG -> {
                    path.removeLast()
                    when (parser.name) {
                        "trkpt" -> segment?.add(TrackSample(point!!, null, time, altitudeMeters = elevation)) ?: throw IllegalArgumentException("GPX 航点须位于 trkseg 内")
                        "trkseg" -> { segment?.takeIf { it.isNotEmpty() }?.let { segments += it }; segment = null }
                    }
                }
            }
        }
        require(segments.isNotEmpty()) { "GPX 中没有轨迹点" }
        val start = segments.flatten().firstNotNullOfOrNull { it.timestampMillis }
        return TrackDocument(
            name?.takeIf { it.isNotBlank() } ?: "GPX 轨迹",
            createdAt ?: start ?: System.currentTimeMillis(),
            segments.map { s -> s.map { it.copy(elapsedMillis = it.timestampMillis?.minus(start!!)) } },
        )
    }

    private fun gpxTime(text: String): Long = try {
        OffsetDateTime.parse(text.trim()).toInstant().toEpochMilli()
    } catch (e: Exception) {
        throw IllegalArgumentException("GPX 时间无效", e)
    }
}
