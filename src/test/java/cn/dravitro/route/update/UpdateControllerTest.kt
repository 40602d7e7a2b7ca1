package cn.dravitro.route.update

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.io.IOException
import java.time.LocalDate
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class UpdateControllerTest {
    private val manifest = manifestFor(ByteArray(10))
    private var day = "2026-05-01"
    private var checks = 0
    private var found: () -> UpdateManifest = { manifest }
    private var result = CompletableDeferred<File>()
    private var progress: (Long) -> Unit = {}
    private val days = object : UpdateDayStore { override var lastCheckDay: String? = null }
    private val controller = UpdateController(CoroutineScope(Dispatchers.Unconfined), object : UpdateBackend {
        override suspend fun initialize() = Unit
        override val installedVersionCode = 1L
        override suspend fun check(): UpdateManifest {
            checks++
            return found()
        }
        override suspend fun download(manifest: UpdateManifest, progress: (Long) -> Unit): File {
            this@UpdateControllerTest.progress = progress
            return result.await()
        }
    }, days) { day }
    private val state get() = controller.state.value

    @Test
    fun checksOncePerDayAndReports() {
        controller.checkAutomatically()
        assertEquals(UpdateState(UpdatePhase.AVAILABLE, manifest, promptPending = true), state)
        controller.dismissPrompt()
        controller.checkAutomatically()
        assertEquals(1, checks)
        day = "2026-05-02"
        found = { throw IOException("offline") }
        controller.checkAutomatically()
        controller.checkAutomatically()
        assertEquals(2, checks)
        // A failed automatic check keeps what the user saw.
        assertEquals(UpdateState(UpdatePhase.AVAILABLE, manifest), state)
        controller.checkManually()
        assertEquals(UpdateState(UpdatePhase.ERROR, message = "暂时无法检查更新，请检查网络后重试。"), state)
        found = { throw UpdateIdentityException() }
        controller.checkManually()
        assertEquals("当前安装包无法验证更新身份，请使用维护者提供的同签名版本。", state.message)
        found = { manifest.copy(versionCode = 1) }
        controller.checkManually()
        assertEquals(UpdateState(message = "当前已是最新版本"), state)
        day = "2026-05-03"
        controller.checkAutomatically()
        assertEquals(UpdateState(), state)
        assertEquals(6, checks)
    }

    @Test
    fun downloadPhases() {
        controller.checkManually()
        assertFalse(state.promptPending)
        controller.download()
        progress(4)
        assertEquals(UpdateState(UpdatePhase.DOWNLOADING, manifest, downloadedBytes = 4), state)
        controller.cancel()
        assertEquals(UpdateState(UpdatePhase.AVAILABLE, manifest), state)
        controller.download()
        val file = File("update-1.apk")
        result.complete(file)
        assertEquals(UpdateState(UpdatePhase.READY, manifest, file, 10), state)
        // The same manifest found again keeps the downloaded file.
        controller.checkManually()
        assertEquals(file, state.file)
        result = CompletableDeferred<File>().apply { completeExceptionally(IOException("reset")) }
        controller.download()
        assertEquals(UpdateState(UpdatePhase.ERROR, manifest, message = "下载未完成或校验失败，请检查网络后重新下载。"), state)
    }

    @Test
    fun processControllerRemembersTheDay() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        val instance = UpdateController::class.java.getDeclaredField("instance").apply { isAccessible = true }
        instance.set(null, null)
        UpdateController.get(app).checkAutomatically()
        assertEquals(LocalDate.now().toString(), app.getSharedPreferences("update-checks", Context.MODE_PRIVATE).getString("day", null))
        instance.set(null, null)
    }
}
