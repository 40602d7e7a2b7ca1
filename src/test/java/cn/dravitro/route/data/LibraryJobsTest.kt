/*
 * Drives the track library and the maintainer config import through MainActivity, using
 * Robolectric shadows to answer the system document picker. start() launches the activity with
 * hosts on a closed port, runs the steps, and then clears preferences and restores the property.
 * answer() registers a file behind a content URI and returns it as the picker result. until()
 * polls app state, since the imports and exports finish asynchronously.
 */
package cn.dravitro.route.data

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.dravitro.app.MainActivity
import cn.dravitro.app.grantUserSettings
import cn.dravitro.app.settle
import cn.dravitro.app.tap
import cn.dravitro.app.texts
import cn.dravitro.route.GeoPoint
import cn.dravitro.stubs.AndroidKeyStoreStub
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Track files in 轨迹库 and the maintainer school config, through MainActivity. */
@RunWith(AndroidJUnit4::class)
class LibraryJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val dir = Files.createTempDirectory("library").toFile()
    private lateinit var app: MainActivity

    private fun start(steps: () -> Unit) {
        AndroidKeyStoreStub.install()
        // The fixed hosts point at a closed local port: no run reaches the real addresses.
        val hosts = System.setProperty("dravitro.hosts", "api.example=127.0.0.1:1,203.0.113.10=127.0.0.1:1")
        grantUserSettings()
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                scenario.onActivity { app = it }
                compose.settle()
                compose.tap("退出")
                steps()
            }
        } finally {
            // The preferences store lives as long as the JVM: leave no selection to later tests.
            if (::app.isInitialized) runBlocking { app.routePreferences.edit { it.clear() } }
            if (hosts == null) System.clearProperty("dravitro.hosts") else System.setProperty("dravitro.hosts", hosts)
        }
    }

    /** Answers the document picker the last tap opened with [file]; returns the picker's request. */
    private fun answer(file: File): Intent {
        // Both input and output streams are registered on the same file, so one helper serves both
        // importing and exporting.
        val uri = Uri.parse("content://library.test/${file.name}")
        shadowOf(app.contentResolver).apply {
            registerInputStreamSupplier(uri) { file.inputStream() }
            registerOutputStreamSupplier(uri) { file.outputStream() }
        }
        // The last started activity for result is the picker that the previous tap opened.
        val request = shadowOf(app).nextStartedActivityForResult.intent
        shadowOf(app).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        compose.settle(500)
        return request
    }

    /**
     * Up to 200 checks with a settle between each, then fails and lists the visible texts.
     */
    private fun until(check: () -> Boolean) {
        repeat(200) { if (check()) return else compose.settle(200) }
        fail("waited in vain; screen: ${compose.texts()}")
    }

    /**
     * Decodes each stored track's JSON back into a TrackDocument for comparison.
     */
    private fun documents() = app.state.value.tracks.map { RouteFiles.decodeJson(it.json) }

    @Test
    fun exportsAndImportsTracksAsJsonAndGpx() = start {
        // Four samples 4 s apart at altitude 5.0, starting at epoch second 1_700_000_000.
        val samples = (0..3).map { TrackSample(GeoPoint(31.0 + it * 0.0002, 121.0 + it * 0.0001), it * 4_000L, 1_700_000_000_000 + it * 4_000L, altitudeMeters = 5.0) }
        File(dir, "seed.json").writeText(RouteFiles.encodeJson(TrackDocument("晨跑", 1_700_000_000_000, listOf(samples))))
        compose.tap("轨迹库")
        compose.tap("导入 JSON")
        answer(File(dir, "seed.json"))
        until { app.state.value.tracks.size == 1 }

        compose.tap("导出 JSON")
        // The suggested export title is the track name plus .json.
        assertEquals("晨跑.json", answer(File(dir, "out.json")).getStringExtra(Intent.EXTRA_TITLE))
        until { File(dir, "out.json").length() > 0 && !app.state.value.busy }
        compose.tap("导出 GPX")
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, answer(File(dir, "out.gpx")).action)
        until { File(dir, "out.gpx").length() > 0 && !app.state.value.busy }
        // 1_700_000_000_000 ms is 2023-11-14T22:13:20Z, so 22:13:24 is the second sample written
        // with its elevation.
        assertTrue(File(dir, "out.gpx").readText().contains("<ele>5.0</ele><time>2023-11-14T22:13:24Z</time>"))

        compose.tap("导入 JSON")
        answer(File(dir, "out.json"))
        until { app.state.value.tracks.size == 2 }
        compose.tap("导入 GPX")
        answer(File(dir, "out.gpx"))
        until { app.state.value.tracks.size == 3 }
        // Compares only the name, points and both times, the fields every export here carries, so
        // the JSON and GPX round trips can equal the original.
        val kept = documents().map { d -> d.name to d.segments.map { s -> s.map { Triple(it.point, it.elapsedMillis, it.timestampMillis) } } }
        assertEquals(List(3) { kept[0] }, kept)
        assertEquals(3, compose.texts().count { it == "晨跑" })
        assertEquals(3, compose.texts().count { it == "保留原始时间" })

        // A GPX with no time elements imports as preview-only.
        File(dir, "sketch.gpx").writeText(
            "<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><name>手绘</name><trkseg>" +
                "<trkpt lat=\"31.0\" lon=\"121.0\"/><trkpt lat=\"31.001\" lon=\"121.0\"/></trkseg></trk></gpx>",
        )
        compose.tap("导入 GPX")
        answer(File(dir, "sketch.gpx"))
        until { app.state.value.tracks.size == 4 }
        assertTrue(app.state.value.tracks.single { it.name == "手绘" }.previewOnly)
        assertTrue("仅预览 · 缺少原始时间" in compose.texts())
    }

    @Test
    fun importsOnlyAValidSchoolConfig() = start {
        // schemaVersion 2 makes the first file invalid.
        File(dir, "bad.json").writeText(demoConfig { put("schemaVersion", 2) })
        File(dir, "good.json").writeText(demoConfig())
        compose.tap("设置")
        compose.tap("导入维护者配置")
        answer(File(dir, "bad.json"))
        until { app.state.value.error != null }
        compose.tap("开始")
        assertTrue("不支持的配置版本" in compose.texts())
        compose.tap("知道了")
        compose.tap("轨迹库")
        // After the refused import, the earlier school list is still shown.
        assertTrue("华东政法大学" in compose.texts())

        compose.tap("设置")
        compose.tap("导入维护者配置")
        answer(File(dir, "good.json"))
        // The good import replaces the schools with only demo.
        until { app.state.value.schools.singleOrNull()?.id == "demo" }
        compose.tap("轨迹库")
        assertTrue("示例大学" in compose.texts())
        assertFalse("华东政法大学" in compose.texts())
        compose.tap("东区环线")
        // Selecting the route by its name makes it the selected, playable route.
        until { app.state.value.selected.let { it.routeId == "demo-loop" && it.availability == RouteAvailability.READY } }
        assertTrue("东区环线" in compose.texts())
        assertFalse("不支持的配置版本" in compose.texts())
    }
}
