package cn.dravitro.route.runtime

import android.app.Application
import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.dravitro.app.MainActivity
import cn.dravitro.app.grantUserSettings
import cn.dravitro.app.settle
import cn.dravitro.app.tap
import cn.dravitro.app.texts
import cn.dravitro.route.GeoPoint
import cn.dravitro.route.data.TrackDocument
import cn.dravitro.route.data.TrackSample
import cn.dravitro.stubs.AndroidKeyStoreStub
import cn.dravitro.stubs.HelperProgramStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocationManager

/** Route and track playback, recording, recovery and the helper device, driven through MainActivity. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [SessionJobsTest.TestProviders::class])
class SessionJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** The system side of mock location: test providers exist until removed; their fixes become last known locations. */
    @Implements(LocationManager::class)
    class TestProviders : ShadowLocationManager() {
        @Implementation
        fun addTestProvider(name: String, properties: android.location.provider.ProviderProperties?, tags: Set<String>?) {
            added += name
        }

        @Implementation
        fun setTestProviderLocation(name: String, location: Location) {
            require(name in added && location.isComplete) { "bad mock fix" }
            simulateLocation(location)
        }

        @Implementation
        fun removeTestProvider(name: String) {
            removalError?.let { throw it }
            require(added.remove(name)) { "no test provider $name" }
        }

        companion object {
            // Device-wide, as the system's provider table is.
            val added = mutableSetOf<String>()
            var removalError: Exception? = null
        }
    }

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var locations: LocationManager
    private val providers = TestProviders
    private val markers get() = app.getSharedPreferences("session_marker", Context.MODE_PRIVATE)

    // The ecupl songjiang preset with real coordinates: a ~400 m ring A → B (north) → C → D.
    private val config = """{"schemaVersion":1,"coordinateSystem":"WGS84","schools":[{"id":"ecupl","name":"华东政法大学",
        "campus":"松江校区","campusId":"songjiang","defaultRouteId":"ecupl-songjiang-abcd","routes":[{"id":"ecupl-songjiang-abcd",
        "name":"测试环线","closed":true,"points":[{"id":"A","coordinate":{"latitude":31.05,"longitude":121.2}},
        {"id":"B","coordinate":{"latitude":31.0509,"longitude":121.2}},{"id":"C","coordinate":{"latitude":31.0509,"longitude":121.20105}},
        {"id":"D","coordinate":{"latitude":31.05,"longitude":121.20105}}]}]}]}"""

    private fun launch(before: () -> Unit = {}, body: (MainActivity) -> Unit) {
        // Account and update hosts point at a closed local port: no run leaves this machine.
        System.setProperty("dravitro.hosts", "api.example=127.0.0.1:1,203.0.113.10=127.0.0.1:1")
        AndroidKeyStoreStub.install()
        grantUserSettings()
        TestProviders.added.clear()
        TestProviders.removalError = null
        before()
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                compose.settle()
                closeGuide()
                lateinit var activity: MainActivity
                scenario.onActivity { activity = it }
                // The location service as this activity's controller sees it.
                locations = activity.getSystemService(LocationManager::class.java)!!
                runBlocking { activity.repository.setPacedMode(false) }
                body(activity)
            }
        } finally {
            System.clearProperty("dravitro.hosts")
        }
    }

    // The first-use guide opens by itself once nothing runs.
    private fun closeGuide() {
        if ("退出" in compose.texts()) compose.tap("退出")
    }

    /** Settles until a text on screen contains [text]. */
    private fun until(text: String) = waitFor("\"$text\"") { compose.texts().any { text in it } }

    private fun waitFor(what: String, done: () -> Boolean) {
        repeat(100) {
            if (done()) return
            compose.settle(200)
        }
        throw AssertionError("no $what in ${compose.texts()}")
    }

    private fun startPreset(activity: MainActivity) {
        runBlocking { activity.repository.importConfig(config) }
        compose.settle(1_000)
        compose.tap("使用默认路线")
        until("✓ 路线与设备条件已就绪")
        compose.tap("开始回放")
        until("回放进行中")
    }

    private fun lastFix() = locations.getLastKnownLocation(LocationManager.GPS_PROVIDER)!!

    @Test
    fun playsPresetRouteAtPaceWithPauseAndCleanup() = launch { activity ->
        startPreset(activity)
        assertEquals(setOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER), providers.added)
        assertTrue(markers.contains("session"))
        compose.settle(3_000)
        // Leg A → B runs due north at the chosen pace.
        val moving = lastFix()
        assertTrue(moving.latitude > 31.05)
        assertEquals(121.2, moving.longitude, 1e-9)
        assertEquals(1_000f / activity.state.value.preferences.paceSecondsPerKm, moving.speed, 0.05f)
        assertEquals(moving.latitude, locations.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)!!.latitude, 1e-12)
        compose.tap("暂停")
        until("会话已暂停")
        val held = lastFix().latitude
        compose.settle(3_000)
        assertEquals(held, lastFix().latitude, 1e-12)
        compose.tap("继续")
        compose.settle(3_000)
        assertTrue(lastFix().latitude > held)
        compose.tap("停止并清理")
        until("回放已停止，模拟位置已清理")
        assertTrue(providers.added.isEmpty())
        assertFalse(markers.contains("session"))
    }

    @Test
    fun playsPersonalTrackAtOriginalTimesAndConfirmsGap() = launch { activity ->
        fun sample(latitude: Double, at: Long) = TrackSample(GeoPoint(latitude, 121.2), at, 1_700_000_000_000 + at)
        val track = TrackDocument(
            "缺口轨迹", 1_700_000_000_000,
            listOf(listOf(sample(31.05, 0), sample(31.0502, 2_000)), listOf(sample(31.0504, 6_000), sample(31.0506, 8_000))),
        )
        runBlocking { activity.repository.save(track) }
        compose.tap("轨迹库")
        until("缺口轨迹")
        compose.tap("选择并预览")
        compose.tap("开始")
        until("✓ 路线与设备条件已就绪")
        compose.tap("开始回放")
        until("轨迹在此中断，确认缺口后继续")
        // Held at the end of the first segment until the gap is confirmed.
        compose.settle(3_000)
        assertTrue("0 分 2 秒  ·  第 1 圈" in compose.texts())
        assertEquals(31.0502, lastFix().latitude, 1e-9)
        compose.tap("确认缺口后继续")
        compose.tap("确定")
        until("回放完成，模拟位置已清理")
        assertEquals(31.0506, lastFix().latitude, 1e-9)
        assertTrue(providers.added.isEmpty())
    }

    @Test
    fun recordsRealFixesThenSavesOrDiscardsTheDraft() = launch { activity ->
        fun fix(latitude: Double, mock: Boolean = false) {
            compose.settle(1_000)
            shadowOf(locations).simulateLocation(
                Location(LocationManager.GPS_PROVIDER).apply {
                    this.latitude = latitude
                    longitude = 121.2
                    accuracy = 4f
                    time = System.currentTimeMillis()
                    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                    isMock = mock
                },
            )
            compose.settle(200)
        }
        compose.tap("轨迹库")
        compose.tap("录制真实轨迹")
        until("等待第一个真实定位样本…")
        fix(31.05)
        fix(31.0501)
        // A mock fix is not a real sample; a pause ends the segment and hears nothing.
        fix(31.06, mock = true)
        compose.tap("暂停")
        fix(31.07)
        compose.tap("继续")
        fix(31.0502)
        until("已接受 3 个真实定位样本")
        compose.tap("停止并清理")
        until("录制草稿尚未保存")
        compose.onAllNodes(hasText("轨迹名称") and hasSetTextAction())[0].performTextReplacement("晨跑")
        compose.tap("保存")
        until("录制已保存")
        compose.tap("轨迹库")
        until("晨跑")
        val saved = activity.state.value.tracks.single()
        val segments = runBlocking { activity.repository.document(saved.id) }.segments
        assertEquals(listOf(listOf(31.05, 31.0501), listOf(31.0502)), segments.map { it.map { sample -> sample.point.latitude } })

        compose.tap("录制真实轨迹")
        fix(31.05)
        until("已接受 1 个真实定位样本")
        compose.tap("停止并清理")
        compose.tap("丢弃")
        compose.tap("确定")
        until("录制草稿已丢弃")
        assertFalse(compose.texts().any { "录制草稿尚未保存" in it })
        assertEquals(1, activity.state.value.tracks.size)
    }

    @Test
    fun recoversAfterForcedStop() = launch(before = {
        // A forced stop left a provider behind with its marker.
        app.getSystemService(LocationManager::class.java)!!.addTestProvider(LocationManager.GPS_PROVIDER, false, false, false, false, true, true, true, Criteria.POWER_LOW, Criteria.ACCURACY_FINE)
        markers.edit().putLong("session", 42).putStringSet("providers", setOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)).commit()
    }) { activity ->
        until("需要恢复清理")
        assertTrue("恢复上次会话清理" in activity.state.value.missing)
        // A cleanup that fails keeps the marker and asks again.
        providers.removalError = SecurityException("denied")
        compose.tap("重试恢复清理")
        until("模拟位置清理失败，请重试恢复清理")
        assertTrue("gps：denied" in compose.texts())
        assertTrue(markers.contains("session"))
        providers.removalError = null
        compose.tap("设置")
        compose.tap("恢复上次会话清理")
        closeGuide()
        compose.tap("开始")
        until("已完成恢复清理")
        assertTrue(providers.added.isEmpty())
        assertFalse(markers.contains("session"))
        assertEquals(SessionPhase.IDLE, activity.controller.state.value.phase)
        assertFalse("恢复上次会话清理" in activity.state.value.missing)
    }

    @Test
    fun helperFollowsPlaybackAndShowsRefusal() {
        val token = HelperProgramStub.token()
        HelperProgramStub(token).start().use { helper ->
            launch { activity ->
                startPreset(activity)
                compose.tap("设备")
                fun pair(with: String) {
                    compose.onAllNodes(hasText("端口") and hasSetTextAction())[0].performTextReplacement(helper.port.toString())
                    compose.onAllNodes(hasText("Wi-Fi 地址") and hasSetTextAction())[0].performTextReplacement("127.0.0.1")
                    compose.onAllNodes(hasText("配对码") and hasSetTextAction())[0].performTextReplacement(with)
                    compose.tap("配对并检查设备")
                }
                // A token the helper does not share: it drops the link, and the card says so.
                pair(HelperProgramStub.token())
                until("辅助设备已断开")
                assertEquals(1, helper.rejected)
                assertTrue("未连接" in compose.texts())
                pair(token)
                until("辅助设备状态：idle")
                compose.tap("跟随回放 · 启动合成诊断")
                until("正在跟随手机回放")
                assertEquals(markers.getLong("session", 0).toString(), helper.following)
                waitFor("progress") { helper.elapsed > 0 }
                val early = helper.elapsed
                waitFor("rising progress") { helper.elapsed > early }
                compose.tap("停止诊断并断开")
                until("已断开辅助设备")
                assertNull(helper.following)
                assertEquals(1, helper.rejected)
            }
        }
    }
}
