/*
 * Holds pure checks for whether an update may go ahead: whether the session is idle, and whether
 * an archive's identity matches both the installed app and the manifest.
 */
package cn.dravitro.route.update

import cn.dravitro.route.runtime.SessionPhase
import cn.dravitro.route.runtime.SessionState

/**
 * Returns true only when there is no active or preparing session, no draft, no recovery state and
 * no cleanup left to do.
 */
fun updateSessionSafe(session: SessionState): Boolean =
    !session.active && !session.preparing && session.draft == null &&
        session.phase != SessionPhase.RECOVERY_REQUIRED &&
        session.cleanupFailures.isEmpty() && !session.helperCleanupOutstanding

fun validateArchiveIdentity(
    installed: InstalledAppIdentity,
    manifest: UpdateManifest,
    packageName: String,
    versionCode: Long,
    certificateSha256: String,
) {
    require(packageName == installed.packageName && packageName == UpdateProtocol.PACKAGE)
    // With installed version 41 and manifest version 42, an archive at 42 passes; an archive at 41
    // fails.
    require(versionCode == manifest.versionCode && versionCode > installed.versionCode)
    // Each failed require throws IllegalArgumentException with the default message.
    require(
        certificateSha256 == installed.certificateSha256 &&
            certificateSha256 == manifest.certificateSha256,
    )
}
