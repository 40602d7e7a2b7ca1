/*
 * Checks UpdateInstaller's outcomes against a fake platform that logs verify, settings and launch
 * calls, with the trailing lambda reporting whether installing is allowed. The outcomes test runs
 * as one sequence because the installer keeps state between calls. A pending permission request
 * makes later calls BUSY until onResume, and so does a launched install. The second test feeds
 * validateArchiveIdentity an installed identity at version 1 and the version 2 manifest.
 */
package cn.dravitro.route.update

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class UpdateInstallerTest {
    private val manifest = manifestFor(ByteArray(10))
    private val file = File("update-1.apk")
    private var allowed = true
    private var permitted = true
    private var verify: suspend () -> Unit = {}
    private val events = mutableListOf<String>()
    private val installer = UpdateInstaller(object : UpdateInstallPlatform {
        override fun canInstallPackages() = permitted
        override fun openPermissionSettings() { events += "settings" }
        override fun launchInstaller(file: File) { events += "launch" }
        override suspend fun verifyArchive(manifest: UpdateManifest, file: File) { events += "verify"; verify() }
    }) { allowed }

    private fun install() = runBlocking { installer.install(manifest, file) }

    @Test
    fun outcomes() {
        // Refused up front: the event log later holds no verify for this call.
        allowed = false
        assertEquals(InstallOutcome.BLOCKED, install())
        allowed = true
        permitted = false
        assertEquals(InstallOutcome.PERMISSION_REQUIRED, install())
        // The installer is still waiting for the permission, so it neither verifies again nor
        // reopens settings.
        assertEquals(InstallOutcome.BUSY, install())
        assertEquals(listOf("verify", "settings"), events)
        installer.onResume()
        permitted = true
        verify = { throw IllegalArgumentException("Unknown signing certificate") }
        assertEquals(InstallOutcome.FAILED, install())
        // The allowance is read again after verification, so turning it off during verify still
        // blocks.
        verify = { allowed = false }
        assertEquals(InstallOutcome.BLOCKED, install())
        allowed = true
        val gate = CompletableDeferred<Unit>()
        verify = { gate.await() }
        runBlocking {
            val first = async { installer.install(manifest, file) }
            // runBlocking is single-threaded, so yielding lets the first install run until it
            // suspends on the gate.
            yield()
            assertEquals(InstallOutcome.BUSY, installer.install(manifest, file))
            gate.complete(Unit)
            assertEquals(InstallOutcome.LAUNCHED, first.await())
        }
        assertEquals(InstallOutcome.BUSY, install())
        assertEquals("launch", events.last())
    }

    @Test
    fun archiveMustMatchInstallAndManifest() {
        val installed = InstalledAppIdentity(UpdateProtocol.PACKAGE, 1, UpdateProtocol.CERTIFICATE_SHA256)
        fun accepted(name: String = UpdateProtocol.PACKAGE, code: Long = 2, certificate: String = UpdateProtocol.CERTIFICATE_SHA256) =
            runCatching { validateArchiveIdentity(installed, manifest, name, code, certificate) }.isSuccess
        // Only the manifest's own code 2 passes; another package, code 3 or a foreign certificate
        // is refused.
        assertEquals(listOf(true, false, false, false), listOf(accepted(), accepted(name = "cn.other.app"), accepted(code = 3), accepted(certificate = "b".repeat(64))))
    }
}
