/*
 * Tests RouteRepository over an in-memory Room database and the shared preferences store: saving,
 * renaming, deleting and selecting tracks, and the availability of the selected route. fails()
 * runs a suspend block and compares the message of whatever exception it throws.
 */
package cn.dravitro.route.data

import android.content.Context
import android.net.Uri
import androidx.datastore.preferences.core.edit
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.dravitro.route.GeoPoint
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RouteRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = Room.inMemoryDatabaseBuilder(context, RouteDatabase::class.java).build()
    private val repository = RouteRepository(context, db.routes())

    /**
     * The preferences store outlives the test, so it is cleared along with closing the database.
     */
    @After
    fun close() = runBlocking {
        db.close()
        context.routePreferences.edit { it.clear() }
        // Makes runBlocking yield Unit, so the method stays void for JUnit.
        Unit
    }

    /**
     * Two points 0.001° of longitude apart, one minute apart when timed and with no times
     * otherwise.
     */
    private fun track(name: String, timed: Boolean) = TrackDocument(
        name, 1_700_000_000_000,
        listOf(listOf(0, 1).map { TrackSample(GeoPoint(31.0, 121.0 + it * 0.001), if (timed) it * 60_000L else null, if (timed) 1_700_000_000_000 + it * 60_000L else null) }),
    )

    private fun fails(message: String, block: suspend () -> Unit) =
        assertEquals(message, assertThrows(Exception::class.java) { runBlocking { block() } }.message)

    private fun availability() = runBlocking { repository.selectedRoute.first().let { it.routeId to it.availability } }

    @Test
    fun renameDeleteAndSelectKeepTheLibraryConsistent() = runBlocking {
        val run = repository.save(track("晨跑", timed = true))
        val sketch = repository.save(track("草图", timed = false))
        // The untimed track is preview-only and the timed one is not.
        assertEquals(listOf(false, true), listOf(run, sketch).map { id -> repository.tracks.first().single { it.id == id }.previewOnly })

        // Names are trimmed, both in the database row and in the decoded document.
        repository.rename(run, "  夜跑 ")
        assertEquals("夜跑" to "夜跑", db.routes().track(run)!!.name to repository.document(run).name)
        fails("名称无效") { repository.rename(run, "   ") }

        // A personal track can be chosen under the current school; its times decide whether it plays.
        repository.select("ecupl", sketch)
        assertEquals(sketch to RouteAvailability.PREVIEW_ONLY, availability())
        repository.select("ecupl", run)
        assertEquals(run to RouteAvailability.READY, availability())
        // Selecting a track also confirms the selection under that school.
        assertEquals("ecupl" to true, repository.preferences.first().let { it.schoolId to it.selectionConfirmed })

        repository.delete(run)
        assertEquals(listOf(sketch), repository.tracks.first().map { it.id })
        // The deleted track stays selected, but as MISSING.
        assertEquals(run to RouteAvailability.MISSING, availability())
        fails("轨迹不存在") { repository.rename(run, "夜跑") }
        fails("路线不存在") { repository.select("ecupl", run) }
        fails("学校不存在") { repository.select("nowhere", sketch) }
        // A preset route id with no coordinates is UNCONFIGURED.
        repository.select("ecupl", "ecupl-songjiang-abcd")
        assertEquals("ecupl-songjiang-abcd" to RouteAvailability.UNCONFIGURED, availability())

        // Only picked documents are read or written.
        val file = Uri.fromFile(File(context.cacheDir, "track.json"))
        // Plain file URIs are refused for both import and export.
        fails("请通过系统文件选择器选择文件") { repository.importTrack(file, gpx = false) }
        fails("请通过系统文件选择器选择导出目标") { repository.exportTrack(sketch, file, gpx = true) }
    }
}
