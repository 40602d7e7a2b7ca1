package cn.dravitro.route.update

import java.io.File

/** The update I/O behind UpdateController: setup, installed version, manifest check and download. */
internal interface UpdateBackend {
    suspend fun initialize()
    val installedVersionCode: Long
    suspend fun check(): UpdateManifest
    suspend fun download(manifest: UpdateManifest, progress: (Long) -> Unit): File
}
