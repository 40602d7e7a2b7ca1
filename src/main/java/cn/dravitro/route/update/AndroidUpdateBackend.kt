/*
 * Provides the Android update backend. It lazily prepares a cache directory and reads the
 * installed app's identity. It pairs that identity with a downloader, then fetches, verifies and
 * downloads updates on the IO dispatcher, except that download delegates straight to the
 * downloader.
 */
package cn.dravitro.route.update

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Composition root for Android update I/O. */
internal class AndroidUpdateBackend(private val context: Context) : UpdateBackend {
    /**
     * First access clears stale update files once; lazy's default synchronized mode keeps
     * concurrent callers from running that cleanup twice.
     */
    private val directory by lazy {
        File(context.cacheDir, "updates").also(::cleanStaleUpdates)
    }
    /**
     * Any failure to read the identity becomes UpdateIdentityException. Because lazy does not
     * cache a thrown exception, a later access tries again.
     */
    private val resources by lazy {
        val directory = directory
        val identity = try {
            InstalledAppIdentity.read(context)
        } catch (e: Exception) {
            throw UpdateIdentityException()
        }
        identity to UpdateDownloader(directory, identity.versionCode)
    }

    /**
     * Touches only the directory lazy, so its stale-file cleanup runs on the IO dispatcher.
     */
    override suspend fun initialize() = withContext(Dispatchers.IO) { directory; Unit }

    override val installedVersionCode: Long get() = resources.first.versionCode

    override suspend fun check(): UpdateManifest = withContext(Dispatchers.IO) {
        val (identity, downloader) = resources
        val verifier = identity.verifier()
        // Returns the manifest only after the installed identity's verifier accepts it.
        verifier.verify(downloader.fetchManifest())
    }

    override suspend fun download(
        manifest: UpdateManifest,
        progress: (Long) -> Unit,
    ): File = resources.second.download(manifest, progress)
}
