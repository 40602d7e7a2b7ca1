/*
 * Fetches an update manifest and downloads the update archive into the private updates directory,
 * checking each against size limits and the manifest before use. Every read goes through
 * copyBounded, which stops at a byte limit and can poll for cancellation. download writes to a
 * uniquely named ".part" file, checks its length and SHA-256, then renames it to ".apk". It runs
 * blocking I/O on Dispatchers.IO and checks the caller's coroutine between steps. A failure
 * deletes the partial file and, once the rename has happened, the committed APK too.
 */
package cn.dravitro.route.update

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible

internal class UpdateDownloader(
    private val updatesDirectory: File,
    private val installedVersionCode: Long,
    private val transport: UpdateTransport = HttpUpdateTransport(),
) {
    init {
        require(updatesDirectory.name == "updates") { "Use the app-private updates directory" }
    }

    fun fetchManifest(): ByteArray = transport.open(UpdateProtocol.MANIFEST_URL).use { response ->
        require(response.status == 200) { "Update HTTP status ${response.status}" }
        // A content length of -1 means the length is unknown, so the allowed range starts at -1.
        require(response.contentLength in -1L..UpdateProtocol.MAX_MANIFEST_BYTES) { "Manifest exceeds limit" }
        val output = ByteArrayOutputStream()
        // The limit still holds when the server sends no length, because copyBounded throws once
        // the body grows past it.
        response.body.copyBounded(UpdateProtocol.MAX_MANIFEST_BYTES.toLong(), write = { bytes, count -> output.write(bytes, 0, count) })
        // A declared length must equal the bytes received: a header of 500 with 480 bytes read
        // fails.
        require(response.contentLength < 0 || response.contentLength == output.size().toLong()) {
            "Truncated manifest"
        }
        output.toByteArray()
    }

    suspend fun download(manifest: UpdateManifest, onProgress: (Long) -> Unit): File {
        validateEntry(manifest)
        // The context is captured here so that the blocking block below can check the caller's job
        // for cancellation.
        val context = coroutineContext
        var completed: File? = null
        return try {
            runInterruptible(Dispatchers.IO) {
                if (!updatesDirectory.isDirectory && !updatesDirectory.mkdirs()) {
                    throw IllegalArgumentException("Cannot create updates directory")
                }
                // createTempFile picks a unique name, so downloads that overlap do not share a
                // file.
                val partial = File.createTempFile("update-", ".part", updatesDirectory)
                try {
                    transport.open(manifest.versionUrl).use { response ->
                        require(response.status == 200) { "Update HTTP status ${response.status}" }
                        require(response.contentLength == -1L || response.contentLength == manifest.bytes) {
                            "APK length mismatch"
                        }
                        partial.outputStream().use { output ->
                            val copied = response.body.copyBounded(
                                manifest.bytes,
                                checkActive = { context.ensureActive() },
                                write = { buffer, count -> output.write(buffer, 0, count) },
                                progress = onProgress,
                            )
                            require(copied == manifest.bytes) { "Truncated APK" }
                        }
                    }
                    context.ensureActive()
                    // The file is hashed again after its stream has closed, so the check covers
                    // exactly what is on disk.
                    verifyDownloaded(manifest, partial)
                    context.ensureActive()
                    // For example, "update-123.part" becomes "update-123.apk".
                    val verified = File(updatesDirectory, partial.name.removeSuffix(".part") + ".apk")
                    require(partial.renameTo(verified)) { "Cannot commit downloaded APK" }
                    // completed is set only after the rename, so the outer catch deletes only a
                    // committed APK.
                    completed = verified
                    context.ensureActive()
                    partial.delete()
                    verified
                } catch (exception: Throwable) {
                    partial.delete()
                    throw exception
                }
            }
        } catch (exception: Throwable) {
            // A committed APK is discarded if the download is cancelled or fails afterwards
            completed?.delete()
            throw exception
        }
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun verifyDownloaded(manifest: UpdateManifest, file: File) {
        validateEntry(manifest)
        // Canonical paths resolve "." and ".." segments, so a path that leaves the updates
        // directory is rejected.
        require(file.canonicalFile.parentFile == updatesDirectory.canonicalFile) { "File outside private updates directory" }
        require(file.isFile && file.length() == manifest.bytes) { "APK length mismatch" }
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { it.copyBounded(manifest.bytes, write = { buffer, count -> digest.update(buffer, 0, count) }) }
        require(digest.digest().toHex() == manifest.sha256) { "APK hash mismatch" }
    }

    private fun validateEntry(manifest: UpdateManifest) {
        UpdateProtocol.validate(manifest)
        require(manifest.isNewerThan(installedVersionCode)) { "Update is not newer than installed version" }
    }

    private fun InputStream.copyBounded(
        limit: Long,
        checkActive: () -> Unit = {},
        write: (ByteArray, Int) -> Unit,
        progress: (Long) -> Unit = {},
    ): Long {
        val buffer = ByteArray(8 * 1024)
        var total = 0L
        while (true) {
            checkActive()
            // It asks for at most one byte beyond the remaining allowance so that an overrun can
            // be seen. With limit 10 and total 10 it requests 1 byte; if that byte arrives, total
            // becomes 11 and the check below fails.
            val read = read(buffer, 0, minOf(buffer.size.toLong(), limit - total + 1L).toInt())
            if (read < 0) break
            // A zero-length read loops again, which keeps the cancellation check running.
            if (read == 0) continue
            total += read
            require(total <= limit) { "Update stream exceeds limit" }
            write(buffer, read)
            progress(total)
        }
        // A final check catches a cancellation that arrives just as the stream ends.
        checkActive()
        return total
    }
}
