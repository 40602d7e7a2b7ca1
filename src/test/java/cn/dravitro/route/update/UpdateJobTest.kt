/*
 * Runs the in-app update flow end to end through MainActivity against a local update server stub.
 * It covers the startup prompt and its dismissal, a manual check, a download paused partway and
 * cancelled, a full download and an install attempt. The replacement controller is written into
 * UpdateController's private static instance field by reflection before launch. It is cleared in
 * finally so no later test inherits it. Downloads are throttled by a semaphore that starts with no
 * permits, so each progress report blocks until the test releases some.
 */
package cn.dravitro.route.update

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.dravitro.app.MainActivity
import cn.dravitro.app.grantUserSettings
import cn.dravitro.app.settle
import cn.dravitro.app.tap
import cn.dravitro.app.texts
import cn.dravitro.stubs.UpdateServerStub
import java.io.File
import java.time.LocalDate
import java.util.concurrent.Semaphore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * In-app updates through MainActivity. The process-wide controller is seeded with the real download and
 * verification parts as a correctly signed install (version 1) would have them; installing still
 * reads the Robolectric app's own identity, which is not the maintainer's certificate.
 */
@RunWith(AndroidJUnit4::class)
class UpdateJobTest {
    /**
     * The empty rule launches no activity and leaves that to ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun updateJob() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        val updates = File(app.cacheDir, "updates")
        // Built without a transport argument, unlike in the unit test; the stub is reached through
        // the dravitro.hosts mapping set below.
        val downloader = UpdateDownloader(updates, 1)
        val identity = InstalledAppIdentity(UpdateProtocol.PACKAGE, 1, UpdateProtocol.CERTIFICATE_SHA256)
        val gate = Semaphore(0)
        val backend = object : UpdateBackend {
            override suspend fun initialize() = Unit
            override val installedVersionCode = 1L
            override suspend fun check() = withContext(Dispatchers.IO) { identity.verifier().verify(downloader.fetchManifest()) }
            // Each progress report takes one permit, so while none are released the download
            // stalls after its first report.
            override suspend fun download(manifest: UpdateManifest, progress: (Long) -> Unit) =
                downloader.download(manifest) { progress(it); gate.acquire() }
        }
        // No day is recorded, so the startup check is due.
        val days = object : UpdateDayStore { override var lastCheckDay: String? = null }
        val singleton = UpdateController::class.java.getDeclaredField("instance").apply { isAccessible = true }
        singleton.set(null, UpdateController(CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate), backend, days))
        val stub = UpdateServerStub(2, ByteArray(16 * 1024) { it.toByte() }).apply { start() }
        try {
            System.setProperty("dravitro.hosts", stub.hostMapping())
            grantUserSettings()
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.await("退出")
                compose.tap("退出")
                compose.await("点击后才会下载，下载完成后可到设置页安装。")
                compose.tap("稍后")
                check("稍后" !in compose.texts())
                // Dismissing the prompt with 稍后 records today as the last check day.
                assertEquals(LocalDate.now().toString(), days.lastCheckDay)
                compose.tap("设置")
                compose.tap("检查更新")
                compose.until { stub.requested.size == 2 && "发现新版本 1.0.2" in compose.texts() }
                compose.tap("下载更新")
                compose.await("已下载 ")
                // The pattern matches one or two digits from 1 to 99, meaning some progress but
                // not complete.
                check(compose.texts().any { it.matches(Regex("已下载 [1-9][0-9]?%")) })
                compose.tap("取消下载")
                compose.await("下载更新")
                // Cancelling must also remove the partial file from the updates folder.
                compose.until { updates.list()!!.isEmpty() }
                // 100 permits let up to 100 further progress reports pass without waiting.
                gate.release(100)
                compose.tap("下载更新")
                compose.await("下载完成，安装前将再次校验。")
                compose.tap("安装更新")
                compose.await(InstallOutcome.FAILED.message)
            }
        } finally {
            singleton.set(null, null)
            stub.close()
        }
    }

    /**
     * Polls up to 100 times, sleeping 30 ms and settling Compose between tries, then fails and
     * reports the texts on screen.
     */
    private fun ComposeTestRule.until(done: () -> Boolean) {
        repeat(100) {
            if (done()) return
            Thread.sleep(30)
            settle(100)
        }
        error("not reached on ${texts()}")
    }

    private fun ComposeTestRule.await(text: String) = until { texts().any { text in it } }
}
