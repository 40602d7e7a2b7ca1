/*
 * Exercises UpdateDownloader against an in-memory transport, then checks the Android backend's
 * startup cleanup and its signer check. The fake transport answers every request with status 200,
 * the current contents of served and the declared length, and it records each URL in opened.
 * Because of this, one test can change those fields between calls to provoke each refusal in turn.
 * Refusals are compared by exception message. After them the updates folder must be empty, so a
 * rejected download may leave no file behind.
 */
package cn.dravitro.route.update

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayInputStream
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.rules.TemporaryFolder

/** A manifest entry as the update server names [apk] for [code]. */
internal fun manifestFor(apk: ByteArray, code: Long = 2) = UpdateManifest(
    "1.0.$code", code, 26, apk.size.toLong(), MessageDigest.getInstance("SHA-256").digest(apk).toHex(),
    UpdateProtocol.CERTIFICATE_SHA256, "${UpdateProtocol.BASE_URL}releases/1.0.$code-$code/sport-preview.apk", emptyList(),
)

@RunWith(AndroidJUnit4::class)
class UpdateDownloaderTest {
    @get:Rule
    val temp = TemporaryFolder()
    private val apk = ByteArray(20_000) { it.toByte() }
    private var served = apk
    private var length = -1L
    private val opened = mutableListOf<String>()
    // Lazy because TemporaryFolder creates its root only when the rule runs, and reading temp.root
    // earlier throws IllegalStateException.
    private val dir by lazy { File(temp.root, "updates") }
    // Manifest code 1 is refused as not newer while code 2 is accepted, so the 1 passed here is
    // the version that newer ones are measured against.
    private val downloader by lazy {
        UpdateDownloader(dir, 1, object : UpdateTransport {
            override fun open(url: String): UpdateTransport.Response = object : UpdateTransport.Response {
                override val status = 200
                // -1 stands for an unknown length; any other value is a declared length that the
                // test expects to be checked against the manifest's size.
                override val contentLength = length
                override val body = ByteArrayInputStream(served)
                override fun close() = Unit
            }.also { opened += url }
        })
    }

    private fun refused(manifest: UpdateManifest = manifestFor(apk)) =
        runCatching { runBlocking { downloader.download(manifest) {} } }.exceptionOrNull()?.message

    @Test
    fun downloadsOnlyTheNamedBytes() {
        // The size is the same as the manifest names, with one byte changed from 0 to 9, so only
        // the SHA-256 comparison can catch it.
        served = apk.copyOf().also { it[0] = 9 }
        assertEquals("APK hash mismatch", refused())
        served = apk.copyOf(100)
        assertEquals("Truncated APK", refused())
        // This is 20 001 bytes, one more than the manifest's size.
        served = apk + 1
        assertEquals("Update stream exceeds limit", refused())
        served = apk
        length = 5
        assertEquals("APK length mismatch", refused())
        assertEquals("Update is not newer than installed version", refused(manifestFor(apk, code = 1)))
        // Five refusals but only four requests: the not-newer manifest is turned down before
        // anything is opened.
        assertEquals(4, opened.size)
        assertEquals(emptyList<String>(), dir.list()!!.toList())
        length = -1
        val progress = mutableListOf<Long>()
        val file = runBlocking { downloader.download(manifestFor(apk)) { progress += it } }
        assertEquals(apk.size.toLong(), progress.last())
        assertArrayEquals(apk, file.readBytes())
        assertEquals(listOf(file.name), dir.list()!!.toList())
    }

    @Test
    fun manifestFetchIsBoundedAndTheAppBackendNeedsItsSigner() {
        served = ByteArray(50)
        length = 100
        assertEquals("Truncated manifest", runCatching { downloader.fetchManifest() }.exceptionOrNull()?.message)
        served = ByteArray(64 * 1024 + 1)
        length = -1
        assertEquals("Update stream exceeds limit", runCatching { downloader.fetchManifest() }.exceptionOrNull()?.message)
        assertEquals(UpdateProtocol.MANIFEST_URL, opened.last())
        // The app's backend clears stale files once, and checks nothing for an unknown signer.
        val app = ApplicationProvider.getApplicationContext<Context>()
        val cache = File(app.cacheDir, "updates").apply { mkdirs() }
        listOf("update-1.part", "update-2.apk", "old-update-3.apk").forEach { File(cache, it).writeText("x") }
        val backend = AndroidUpdateBackend(app)
        runBlocking { backend.initialize() }
        assertEquals(listOf("old-update-3.apk"), cache.list()!!.toList())
        assertThrows(UpdateIdentityException::class.java) { runBlocking { backend.check() } }
    }
}
