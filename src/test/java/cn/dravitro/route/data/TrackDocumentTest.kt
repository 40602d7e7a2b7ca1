package cn.dravitro.route.data

import cn.dravitro.route.GeoPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class TrackDocumentTest {
    // A sample [east] metres east of a campus point; the wall-clock time follows the elapsed time.
    private fun sample(east: Int, elapsed: Long?, at: Long? = elapsed?.plus(1_700_000_000_000)) =
        TrackSample(GeoPoint(31.0, 121.0 + east / 95_313.0), elapsed, at)

    private fun doc(vararg segments: List<TrackSample>) = TrackDocument("晨跑", 1_700_000_000_000, segments.toList())

    private fun refuses(message: String, document: TrackDocument) =
        assertEquals(message, assertThrows(IllegalArgumentException::class.java) { document.validated() }.message)

    @Test
    fun validatesNamesSamplesSensorsAndTiming() {
        val timed = doc(listOf(sample(0, 0), sample(10, 1000)), listOf(sample(20, 5000)))
        assertEquals(timed, timed.validated())
        assertEquals(listOf(0L, 1000L, 5000L), timed.timedTrack().segments.flatMap { s -> s.samples.map { it.elapsedMillis } })
        val sketch = doc(listOf(sample(0, null), sample(9000, null)))
        assertTrue(sketch.validated().previewOnly)
        assertEquals("轨迹缺少原始时间，仅可预览；补充真实时间后再导入", assertThrows(IllegalArgumentException::class.java) { sketch.timedTrack() }.message)

        refuses("名称无效", timed.copy(name = " "))
        refuses("轨迹信息无效", timed.copy(createdAtMillis = -1))
        refuses("轨迹信息无效", doc())
        refuses("轨迹信息无效", doc(listOf(sample(0, 0)), emptyList()))
        refuses("轨迹样本过多", doc(List(100_001) { sample(0, null) }))
        refuses("轨迹坐标无效", doc(listOf(sample(0, 0).copy(point = GeoPoint(85.0, 121.0)))))
        refuses("轨迹坐标无效", doc(listOf(sample(0, 0).copy(point = GeoPoint(31.0, 180.5)))))
        refuses("传感器值无效", doc(listOf(sample(0, 0).copy(accuracyMeters = -1f))))
        refuses("传感器值无效", doc(listOf(sample(0, 0).copy(speedMetersPerSecond = Float.NaN))))
        refuses("传感器值无效", doc(listOf(sample(0, 0).copy(bearingDegrees = 360f))))
        refuses("传感器值无效", doc(listOf(sample(0, 0).copy(altitudeMeters = Double.POSITIVE_INFINITY))))
        refuses("时间信息不完整", doc(listOf(sample(0, 0), sample(10, 1000, null))))
        refuses("时间信息不完整", doc(listOf(sample(0, null, 5))))
        refuses("时间无效", doc(listOf(sample(0, 0, -1))))
        refuses("录制坐标或时间无效", doc(listOf(sample(0, -5), sample(10, 1000))))
        refuses("录制时间须严格递增", doc(listOf(sample(0, 1000), sample(10, 1000))))
        refuses("录制时间须严格递增", doc(listOf(sample(0, 0), sample(10, 2000)), listOf(sample(20, 1000))))
        refuses("录制超出校区范围", doc(listOf(sample(0, 0), sample(12_000, 1000))))
        refuses("轨迹超出校区范围", doc(listOf(sample(0, null), sample(12_000, null))))
    }
}
