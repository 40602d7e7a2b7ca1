/*
 * Gates the installer launch with two flags. busy rejects an overlapping install call.
 * awaitingReturn rejects new calls after the settings screen or installer has been opened, until
 * onResume clears it. Cancellation is rethrown, and any other exception returns FAILED.
 */
package cn.dravitro.route.update

import java.io.File
import java.util.concurrent.CancellationException

class UpdateInstaller(
    private val platform: UpdateInstallPlatform,
    private val canInstall: () -> Boolean,
) {
    private var busy = false
    private var awaitingReturn = false

    fun onResume() {
        awaitingReturn = false
    }

    suspend fun install(manifest: UpdateManifest, file: File): InstallOutcome {
        // The outside condition is checked before the flags, so BLOCKED takes priority over BUSY.
        if (!canInstall()) return InstallOutcome.BLOCKED
        if (busy || awaitingReturn) return InstallOutcome.BUSY
        busy = true
        return try {
            platform.verifyArchive(manifest, file)
            launchIfAllowed(file)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            awaitingReturn = false
            InstallOutcome.FAILED
        } finally {
            busy = false
        }
    }

    private fun launchIfAllowed(file: File): InstallOutcome {
        // This is checked again because it may have changed while verifyArchive was suspended.
        if (!canInstall()) return InstallOutcome.BLOCKED
        if (!platform.canInstallPackages()) {
            awaitingReturn = true
            platform.openPermissionSettings()
            return InstallOutcome.PERMISSION_REQUIRED
        }
        // The permission query may take time, so the condition is checked once more right before
        // launching.
        if (!canInstall()) return InstallOutcome.BLOCKED
        awaitingReturn = true
        platform.launchInstaller(file)
        return InstallOutcome.LAUNCHED
    }
}
