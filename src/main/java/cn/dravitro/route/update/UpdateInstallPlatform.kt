/*
 * Platform operations that the installer needs for permission, archive checks and launching.
 */
package cn.dravitro.route.update

import java.io.File

interface UpdateInstallPlatform {
    fun canInstallPackages(): Boolean
    fun openPermissionSettings()
    fun launchInstaller(file: File)
    suspend fun verifyArchive(manifest: UpdateManifest, file: File)
}
