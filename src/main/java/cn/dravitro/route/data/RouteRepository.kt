/*
 * Exposes school presets, personal tracks and user preferences as flows, backed by a Room DAO, a
 * bundled assets file and a DataStore. `selectedRoute` combines all three flows and reports
 * whether the chosen route can be used. The mutating methods check their input before writing to
 * the DAO or the preferences. File import and export accept only content URIs and run on the IO
 * dispatcher.
 */
package cn.dravitro.route.data

import android.content.Context
import android.net.Uri
import androidx.datastore.preferences.core.edit
import androidx.room.Room
import cn.dravitro.route.PlaybackOptions
import cn.dravitro.route.RouteDefinition
import cn.dravitro.route.RouteValidation
import cn.dravitro.route.SchoolPreset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import java.util.UUID

class RouteRepository(internal val context: Context, internal val dao: RouteDao) {
    /**
     * Read eagerly in the constructor, on the calling thread, through the same bounded reader used
     * for imported files.
     */
    internal val defaultJson: String = context.assets.open("schools.json").use(RouteFiles::readBounded)
    val schools: Flow<List<SchoolPreset>> = SchoolPresetsFlow(dao.observeConfig(), this)
    val tracks: Flow<List<TrackEntity>> = dao.observeTracks()

    val preferences: Flow<RoutePreferences> = RoutePreferencesFlow(context.routePreferences.data)

    /**
     * Re-evaluated whenever presets, tracks or preferences emit. A preset wins over a personal
     * track with the same id. The null-coordinate branch must stay ahead of validation, so an
     * incomplete preset reports UNCONFIGURED rather than INVALID. An id matching neither a preset
     * nor a track gives MISSING.
     */
    val selectedRoute: Flow<SelectedRouteState> = combine(schools, tracks, preferences) { schools, tracks, prefs ->
        val preset = schools.flatMap { it.routes }.firstOrNull { it.id == prefs.routeId }
        val personal = tracks.firstOrNull { it.id == prefs.routeId }
        when {
            preset != null && preset.points.any { it.coordinate == null } -> SelectedRouteState(prefs.routeId, RouteAvailability.UNCONFIGURED, "学校预设尚未配置真实坐标，请导入维护者配置")
            preset != null -> preset.let(RouteValidation::validate).let { validation ->
                SelectedRouteState(
                    prefs.routeId,
                    if (validation.isValid) RouteAvailability.READY else RouteAvailability.INVALID,
                    if (validation.isValid) "路线已就绪" else validation.issues.joinToString { it.message }
                )
            }
            personal != null -> SelectedRouteState(
                prefs.routeId,
                if (personal.previewOnly) RouteAvailability.PREVIEW_ONLY else RouteAvailability.READY,
                if (personal.previewOnly) "缺少原始时间，仅可预览" else "原始时间轨迹已就绪"
            )
            else -> SelectedRouteState(prefs.routeId, RouteAvailability.MISSING, "所选路线已删除或配置已更新，请重新选择")
        }
    }

    companion object {
        fun create(context: Context): RouteRepository {
            val app = context.applicationContext
            // Uses the application context so the repository does not keep an Activity alive. The
            // database is stored under the name "routes.db".
            return RouteRepository(
                app,
                Room.databaseBuilder(app, RouteDatabase::class.java, "routes.db").build().routes()
            )
        }
    }

    suspend fun select(schoolId: String, routeId: String) {
        // An unknown school throws IllegalStateException through `error`, while an unknown route
        // below throws IllegalArgumentException.
        val school = schools.first().firstOrNull { it.id == schoolId } ?: error("学校不存在")
        val inPreset = school.routes.any { it.id == routeId }
        // A route passes if it is in this school's presets or is any stored track. The track is
        // not checked against the school.
        if (!inPreset && dao.track(routeId) == null) throw IllegalArgumentException("路线不存在")
        context.routePreferences.edit { it.select(schoolId, routeId) }
    }

    suspend fun setReduceMotion(value: Boolean) {
        context.routePreferences.edit(ReduceMotionEdit(value))
    }

    suspend fun setPacedMode(value: Boolean) {
        context.routePreferences.edit { it.setPacedMode(value) }
    }

    suspend fun setPlaybackOptions(options: PlaybackOptions) {
        // Both ranges are inclusive. A pace of 60 and 3600 laps of 100 are accepted, while a pace
        // of 59 or 0 laps is rejected.
        if (options.paceSecondsPerKm !in 60..3600 || options.laps !in 1..100) throw IllegalArgumentException("配速或圈数无效")
        context.routePreferences.edit { it.setPlaybackOptions(options) }
    }

    suspend fun preset(routeId: String): RouteDefinition? =
        schools.first().flatMap { it.routes }.firstOrNull { it.id == routeId }

    internal suspend fun document(id: String): TrackDocument = withContext(Dispatchers.IO) {
        val json = dao.track(id)?.json ?: error("轨迹不存在")
        RouteFiles.decodeJson(json)
    }

    suspend fun importConfig(text: String): Unit = withContext(Dispatchers.IO) {
        // The decoded result is discarded. Decoding only has to succeed before the raw text is
        // stored.
        SchoolConfig.decode(text)
        dao.putConfig(ConfigEntity(json = text))
    }

    suspend fun importConfig(uri: Uri) = importConfig(read(uri))

    internal suspend fun save(document: TrackDocument): String = withContext(Dispatchers.IO) {
        // The document is validated before encoding, and every call gets a fresh UUID. Importing
        // the same file twice therefore stores two separate tracks.
        val json = RouteFiles.encodeJson(document.validated())
        val id = UUID.randomUUID().toString()
        dao.putTrack(TrackEntity(id, document.name, document.createdAtMillis, json, document.previewOnly))
        id
    }

    suspend fun rename(id: String, name: String) = withContext(Dispatchers.IO) {
        val current = dao.track(id) ?: error("轨迹不存在")
        // The name goes through `SchoolConfig.label` and is written both into the JSON body and to
        // the name column, so the two stay the same.
        val renamed = RouteFiles.decodeJson(current.json).copy(name = SchoolConfig.label(name))
        // An update count other than 1 means the track vanished between the read and the write,
        // for example through a concurrent delete.
        check(dao.renameTrack(id, renamed.name, RouteFiles.encodeJson(renamed)) == 1) { "轨迹已删除，无法重命名" }
    }

    suspend fun delete(id: String) {
        dao.deleteTrack(id)
    }

    suspend fun importTrack(uri: Uri, gpx: Boolean): String = withContext(Dispatchers.IO) {
        val text = read(uri)
        val document = if (gpx) RouteFiles.decodeGpx(text) else RouteFiles.decodeJson(text)
        save(document)
    }

    suspend fun exportTrack(id: String, uri: Uri, gpx: Boolean) = withContext(Dispatchers.IO) {
        require(uri.scheme == "content") { "请通过系统文件选择器选择导出目标" }
        val doc = document(id)
        val text = if (gpx) RouteFiles.encodeGpx(doc) else RouteFiles.encodeJson(doc)
        // Mode "wt" truncates the existing target before writing. A null stream from the resolver
        // becomes an error.
        context.contentResolver.openOutputStream(uri, "wt")?.use { it.write(text.toByteArray()) } ?: error("无法写入文件")
    }

    private suspend fun read(uri: Uri): String = withContext(Dispatchers.IO) {
        require(uri.scheme == "content") { "请通过系统文件选择器选择文件" }
        context.contentResolver.openInputStream(uri)?.use { RouteFiles.readBounded(it) } ?: error("无法读取文件")
    }
}
