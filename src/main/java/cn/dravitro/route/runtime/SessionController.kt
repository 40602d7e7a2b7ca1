package cn.dravitro.route.runtime

import android.Manifest
import android.annotation.SuppressLint
import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import androidx.core.location.LocationManagerCompat
import cn.dravitro.app.requireEditable
import cn.dravitro.route.GeoPoint
import cn.dravitro.route.Geometry
import cn.dravitro.route.PacedTrackTimeline
import cn.dravitro.route.PlaybackOptions
import cn.dravitro.route.RecordedPosition
import cn.dravitro.route.RecordedTimeline
import cn.dravitro.route.RecordedTrack
import cn.dravitro.route.RouteTimeline
import cn.dravitro.route.SamplePosition
import cn.dravitro.route.TimedSample
import cn.dravitro.route.TrackGap
import cn.dravitro.route.data.RouteAvailability
import cn.dravitro.route.data.RouteRepository
import cn.dravitro.route.data.SchoolConfig
import cn.dravitro.route.data.TrackDocument
import cn.dravitro.route.data.TrackSample
import cn.dravitro.route.device.HelperCommandException
import cn.dravitro.route.device.HelperLink
import cn.dravitro.route.device.HelperReply
import cn.dravitro.route.device.HelperState
import cn.dravitro.route.device.HelperTransport
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Runs one session at a time: mock-location playback of the selected route or a real recording,
 * plus the optional helper link. State changes happen on the main thread; the ActiveMarker lives in
 * the "session_marker" SharedPreferences so a forced stop is found at the next start.
 */
class SessionController(context: Context, private val repository: RouteRepository) {
    private val context = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val locations = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val notifications = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val markers = context.getSharedPreferences("session_marker", Context.MODE_PRIVATE)
    private val mutableState = MutableStateFlow(
        if (readMarker() == null) SessionState()
        else SessionState(SessionPhase.RECOVERY_REQUIRED, message = "上次会话未正常结束，请恢复清理模拟位置。"),
    )
    val state: StateFlow<SessionState> = mutableState.asStateFlow()

    private class Playback(val id: Long, val track: RecordedTrack?, var timeline: (Long) -> RecordedPosition) {
        var elapsed = 0L
        var gap: TrackGap? = null
        var acknowledged = emptySet<Int>()
        var last: Location? = null
    }

    private var playback: Playback? = null
    private var ticker: Job? = null
    // A stop while the route loads bumps this, so the pending start gives up.
    private var preparation = 0L

    private val segments = mutableListOf<MutableList<TrackSample>>()
    private var recordingBase = 0L
    private var recordingStarted = 0L
    private val listener = LocationListener { accept(it) }

    private var link: HelperLink? = null
    private var helperSession = ""
    private var helperCleanup: HelperCleanup? = null
    private var follower: Job? = null
    private val helperLock = Mutex()

    fun readiness(): DeviceReadiness {
        fun granted(permission: String) = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        val ops = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        @Suppress("DEPRECATION")
        val mockMode = if (Build.VERSION.SDK_INT >= 29) {
            ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), context.packageName)
        } else {
            ops.checkOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), context.packageName)
        }
        return DeviceReadiness(
            granted(Manifest.permission.ACCESS_FINE_LOCATION),
            (Build.VERSION.SDK_INT < 33 || granted(Manifest.permission.POST_NOTIFICATIONS)) && notifications.areNotificationsEnabled(),
            mockMode == AppOpsManager.MODE_ALLOWED,
            LocationManagerCompat.isLocationEnabled(locations),
        )
    }

    /** Plays the selected route as mock location until it finishes or stop is called. */
    @Suppress("DEPRECATION")
    suspend fun start() {
        requireEditable(this)
        val ready = readiness()
        check(ready.preciseLocationGranted) { "请先授予精确位置权限" }
        check(ready.mockAppSelected) { "请先在开发者选项中选择本应用为模拟位置应用" }
        val ticket = ++preparation
        update { it.copy(preparing = true, message = "正在加载路线") }
        val run = try {
            load()
        } catch (error: Exception) {
            if (ticket == preparation) update { it.copy(preparing = false, message = "") }
            throw error
        }
        if (ticket != preparation) return
        // The marker is stored before any provider exists, so a forced stop always leaves it behind.
        check(markers.edit().putLong("session", run.id).putStringSet("providers", PROVIDERS).commit()) { "无法写入恢复标记" }
        update {
            it.copy(
                phase = SessionPhase.PLAYING, preparing = false, message = "正在回放，模拟位置已开启",
                position = null, blockedGapIndex = null, cleanupFailures = emptyList(),
            )
        }
        try {
            PROVIDERS.forEach {
                locations.addTestProvider(it, false, false, false, false, true, true, true, Criteria.POWER_LOW, Criteria.ACCURACY_FINE)
                locations.setTestProviderEnabled(it, true)
            }
        } catch (error: Exception) {
            cleanUp("模拟位置开启失败，已清理")
            throw IllegalStateException("无法开启模拟位置：${error.message}", error)
        }
        playback = run
        ticker = scope.launch { play(run) }
    }

    private suspend fun load(): Playback {
        val preferences = repository.preferences.first()
        val selected = repository.selectedRoute.first()
        check(selected.routeId == preferences.routeId && selected.availability == RouteAvailability.READY) { selected.reason }
        val id = System.currentTimeMillis()
        val preset = repository.preset(preferences.routeId)
        if (preset != null) {
            val timeline = RouteTimeline(preset, PlaybackOptions(preferences.paceSecondsPerKm, if (preset.closed) preferences.laps else 1))
            return Playback(id, null) { RecordedPosition(timeline.positionAt(it)) }
        }
        val track = repository.document(preferences.routeId).timedTrack()
        if (preferences.pacedMode) return Playback(id, null, PacedTrackTimeline(track, preferences.paceSecondsPerKm)::positionAt)
        return Playback(id, track, RecordedTimeline(track)::positionAt)
    }

    // One tick a second: publish the position, then advance while playing and not held by a gap.
    private suspend fun play(run: Playback) {
        while (true) {
            val at = run.timeline(run.elapsed)
            val position = at.position
            run.gap = at.blockedGap
            if (at.blockedGap != null) run.elapsed = position.elapsedMillis
            try {
                publish(run, position)
            } catch (error: Exception) {
                end(run, "模拟位置发布失败：${error.message}")
                return
            }
            update {
                it.copy(
                    position = position,
                    blockedGapIndex = at.blockedGap?.index,
                    message = if (at.blockedGap != null) "轨迹在此中断，确认缺口后继续" else it.message,
                )
            }
            if (position.finished) {
                end(run, "回放完成，模拟位置已清理")
                return
            }
            delay(TICK_MILLIS)
            if (state.value.phase == SessionPhase.PLAYING && run.gap == null) run.elapsed += TICK_MILLIS
        }
    }

    private fun publish(run: Playback, position: SamplePosition) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = position.point.latitude
            longitude = position.point.longitude
            accuracy = 3f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        run.last?.let { last ->
            // Speed and bearing come from the move since the previous tick.
            location.speed = last.distanceTo(location) * 1000f / TICK_MILLIS
            if (location.speed > 0f) location.bearing = (last.bearingTo(location) + 360f) % 360f
        }
        run.last = location
        PROVIDERS.forEach { locations.setTestProviderLocation(it, Location(location).apply { provider = it }) }
    }

    private suspend fun end(run: Playback, message: String) {
        if (playback !== run) return
        playback = null
        ticker = null
        cleanUp(message)
        stopDiagnostic()
    }

    // Removes the marker's providers; any failure keeps the marker and asks for recovery.
    private fun cleanUp(done: String) {
        val failures = readMarker()?.providers.orEmpty().mapNotNull { provider ->
            try {
                locations.removeTestProvider(provider)
                null
            } catch (_: IllegalArgumentException) {
                // The provider no longer exists, which is what cleanup wants.
                null
            } catch (error: Exception) {
                "$provider：${error.message ?: "无法移除模拟位置提供者"}"
            }
        }
        if (failures.isEmpty()) markers.edit().clear().commit()
        update {
            it.copy(
                phase = if (failures.isEmpty()) SessionPhase.IDLE else SessionPhase.RECOVERY_REQUIRED,
                preparing = false, position = null, blockedGapIndex = null, cleanupFailures = failures,
                message = if (failures.isEmpty()) done else "模拟位置清理失败，请重试恢复清理",
            )
        }
    }

    private fun readMarker(): ActiveMarker? =
        if (!markers.contains("session")) null
        else ActiveMarker(markers.getLong("session", 0), markers.getStringSet("providers", null).orEmpty().toSet())

    fun pause() {
        when (state.value.phase) {
            SessionPhase.PLAYING -> update { it.copy(phase = SessionPhase.PAUSED_PLAYBACK, message = "回放已暂停，模拟位置停在原处") }
            SessionPhase.RECORDING -> {
                locations.removeUpdates(listener)
                update { it.copy(phase = SessionPhase.PAUSED_RECORDING, message = "录制已暂停") }
            }
            else -> throw IllegalStateException("当前没有可暂停的会话")
        }
    }

    fun resume() {
        when (state.value.phase) {
            SessionPhase.PAUSED_PLAYBACK -> update { it.copy(phase = SessionPhase.PLAYING, message = "正在回放，模拟位置已开启") }
            SessionPhase.PAUSED_RECORDING -> {
                // Each pause ends a segment, so the gap becomes a TrackGap on playback.
                if (segments.last().isNotEmpty()) segments.add(mutableListOf())
                listen()
                update { it.copy(phase = SessionPhase.RECORDING, message = "正在录制真实轨迹") }
            }
            else -> throw IllegalStateException("当前没有已暂停的会话")
        }
    }

    suspend fun stop() {
        val phase = state.value.phase
        when {
            state.value.preparing -> {
                preparation++
                update { it.copy(preparing = false, message = "已取消启动") }
            }
            phase == SessionPhase.RECORDING || phase == SessionPhase.PAUSED_RECORDING -> finishRecording()
            else -> playback?.let { run ->
                ticker?.cancelAndJoin()
                end(run, "回放已停止，模拟位置已清理")
            }
        }
    }

    /** Lets playback run on past the gap that holds it. */
    fun continueGap() {
        val run = playback ?: return
        val gap = run.gap ?: return
        run.acknowledged += gap.index
        run.timeline = RecordedTimeline(run.track ?: return, run.acknowledged)::positionAt
        run.gap = null
        update { it.copy(blockedGapIndex = null, message = "已确认缺口，继续回放") }
    }

    suspend fun recover() {
        check(!state.value.active && !state.value.preparing) { "会话进行中，无法恢复清理" }
        cleanUp("已完成恢复清理")
        if (helperCleanup != null) stopDiagnostic()
    }

    suspend fun record() {
        requireEditable(this)
        val ready = readiness()
        check(ready.preciseLocationGranted) { "请先授予精确位置权限" }
        check(ready.systemLocationEnabled) { "请先打开系统定位" }
        segments.clear()
        segments.add(mutableListOf())
        recordingBase = SystemClock.elapsedRealtime()
        recordingStarted = System.currentTimeMillis()
        listen()
        update {
            it.copy(
                phase = SessionPhase.RECORDING, message = "正在录制真实轨迹",
                position = null, lastRecorded = null, sampleCount = 0,
            )
        }
    }

    @SuppressLint("MissingPermission")
    private fun listen() {
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull(locations::isProviderEnabled) ?: error("没有可用的系统定位来源")
        locations.requestLocationUpdates(provider, TICK_MILLIS, 0f, listener, Looper.getMainLooper())
    }

    private fun accept(location: Location) {
        if (state.value.phase != SessionPhase.RECORDING) return
        @Suppress("DEPRECATION")
        val mock = if (Build.VERSION.SDK_INT >= 31) location.isMock else location.isFromMockProvider
        val elapsed = location.elapsedRealtimeNanos / 1_000_000 - recordingBase
        val previous = segments.lastOrNull { it.isNotEmpty() }?.last()?.elapsedMillis ?: -1L
        val point = GeoPoint(location.latitude, location.longitude)
        // Mock fixes, fixes from before the recording and fixes out of time order are not real
        // samples of this track.
        if (mock || elapsed <= previous || !Geometry.validCoordinate(point)) return
        val sample = TimedSample(
            elapsed, point,
            location.accuracy.takeIf { location.hasAccuracy() },
            location.speed.takeIf { location.hasSpeed() },
            location.bearing.takeIf { location.hasBearing() },
            location.altitude.takeIf { location.hasAltitude() },
        )
        segments.last().add(
            TrackSample(point, elapsed, location.time, sample.accuracyMeters, sample.speedMetersPerSecond, sample.bearingDegrees, sample.altitudeMeters),
        )
        update { it.copy(lastRecorded = sample, sampleCount = it.sampleCount + 1) }
    }

    private fun finishRecording() {
        locations.removeUpdates(listener)
        val recorded = segments.filter { it.isNotEmpty() }.map { it.toList() }
        segments.clear()
        update {
            it.copy(
                phase = SessionPhase.IDLE, lastRecorded = null, sampleCount = 0,
                draft = if (recorded.isEmpty()) null else TrackDocument("真实录制", recordingStarted, recorded),
                message = if (recorded.isEmpty()) "录制已停止，没有收到真实定位样本" else "录制已停止，请保存或丢弃草稿",
            )
        }
    }

    suspend fun saveRecording(name: String) {
        val draft = state.value.draft ?: error("没有待保存的录制草稿")
        repository.save(draft.copy(name = SchoolConfig.label(name)))
        update { it.copy(draft = null, message = "录制已保存") }
    }

    fun discard() {
        update { it.copy(draft = null, message = "录制草稿已丢弃") }
    }

    suspend fun connectHelper(host: String, port: Int, token: String) {
        if (link != null) return
        helper { HelperState(busy = true, detail = "正在连接辅助设备…") }
        try {
            link = withContext(Dispatchers.IO) { HelperTransport(host, port, token) }
            // A diagnostic that an earlier link left running is stopped first.
            if (helperCleanup != null) stopDiagnostic()
            val reply = send("status", "")
            val supported = reply.capability == CAPABILITY
            helper {
                HelperState(
                    connected = true, supported = supported,
                    detail = describe(reply) + if (supported) "" else "。该设备不支持合成诊断",
                )
            }
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            link?.let { runCatching { it.close() } }
            link = null
            helper { HelperState(detail = failure(error)) }
        }
    }

    suspend fun disconnectHelper() {
        helper { it.copy(busy = true) }
        stopDiagnostic()
        link?.let { runCatching { it.close() } }
        link = null
        helper {
            HelperState(
                detail = if (helperCleanup != null) "已断开。辅助设备可能仍在运行诊断，重新连接时会先发送停止命令。"
                else "已断开辅助设备。手机路线回放可独立使用。",
            )
        }
    }

    /** Starts the helper's synthetic diagnostic and feeds it the playback's elapsed time. */
    suspend fun startDiagnostic() {
        val run = playback
        val current = state.value.helper
        if (link == null || run == null || !current.supported || current.following) {
            helper { it.copy(detail = "请先连接支持合成诊断的辅助设备，并启动路线回放。") }
            return
        }
        helperSession = run.id.toString()
        helperCleanup = HelperCleanup.PENDING
        helper { it.copy(busy = true) }
        try {
            val reply = send("start", helperSession, elapsed())
            helperCleanup = HelperCleanup.LINKED
            helper { it.copy(busy = false, following = true, detail = "正在跟随手机回放。" + describe(reply)) }
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            // A refusal means nothing started; any other failure leaves the helper's state unknown.
            helperCleanup = if (error is HelperCommandException) null else HelperCleanup.UNCONFIRMED
            helper { it.copy(busy = false, detail = failure(error)) }
            return
        }
        follower = scope.launch {
            while (true) {
                delay(TICK_MILLIS)
                if (playback !== run) break
                try {
                    send("progress", helperSession, elapsed())
                } catch (error: Exception) {
                    if (error is CancellationException) throw error
                    helper { it.copy(following = false, detail = failure(error)) }
                    break
                }
            }
        }
    }

    private suspend fun stopDiagnostic() {
        follower?.cancel()
        follower = null
        // Without a link the stop waits for the next connection.
        if (helperCleanup == null || link == null) return helper { it.copy(following = false) }
        try {
            send("stop", helperSession)
            helperCleanup = null
            helper { it.copy(following = false, busy = false, detail = "合成诊断已停止。") }
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            // A refused stop from an idle helper still means nothing runs there.
            helperCleanup = if (error is HelperCommandException && error.reply.state == "idle") null else HelperCleanup.UNCONFIRMED
            helper { it.copy(following = false, busy = false, detail = failure(error)) }
        }
    }

    private suspend fun send(command: String, session: String, elapsed: Long = 0): HelperReply {
        val current = link ?: error("尚未连接辅助设备")
        return helperLock.withLock { withContext(Dispatchers.IO) { current.command(command, session, elapsed) } }
    }

    private fun elapsed() = state.value.position?.elapsedMillis ?: 0L

    private fun describe(reply: HelperReply) = "辅助设备状态：${reply.state} · 发布方：${reply.publisher}"

    private fun failure(error: Exception) =
        if (error is IOException) "无法连接辅助设备：${error.message}" else error.message ?: "辅助设备出错"

    private fun helper(change: (HelperState) -> HelperState) =
        update { it.copy(helper = change(it.helper), helperCleanupOutstanding = helperCleanup != null) }

    // Every change goes through here so the session notification follows the active phases.
    private fun update(change: (SessionState) -> SessionState) {
        val before = mutableState.value
        val after = change(before)
        mutableState.value = after
        if (after.active && (!before.active || before.message != after.message)) {
            notifications.createNotificationChannel(NotificationChannel(CHANNEL, "会话状态", NotificationManager.IMPORTANCE_LOW))
            notifications.notify(
                NOTIFICATION_ID,
                Notification.Builder(context, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                    .setContentTitle("轨迹助手")
                    .setContentText(after.message)
                    .setOngoing(true)
                    .build(),
            )
        } else if (before.active && !after.active) {
            notifications.cancel(NOTIFICATION_ID)
        }
    }

    private companion object {
        const val TICK_MILLIS = 1_000L
        const val CHANNEL = "session"
        const val NOTIFICATION_ID = 1
        const val CAPABILITY = "synthetic-diagnostic"
        val PROVIDERS = setOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
    }
}
