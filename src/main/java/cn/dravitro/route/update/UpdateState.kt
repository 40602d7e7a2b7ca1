/*
 * Snapshot of update progress: phase, verified manifest, downloaded file, byte count and message.
 */
package cn.dravitro.route.update

import java.io.File

data class UpdateState(
    val phase: UpdatePhase = UpdatePhase.IDLE,
    val manifest: UpdateManifest? = null,
    val file: File? = null,
    val downloadedBytes: Long = 0,
    val message: String? = null,
    val promptPending: Boolean = false,
)
