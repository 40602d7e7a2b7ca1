/*
 * Handles the Android side of installing an update: checking and opening the unknown-sources
 * permission, verifying a downloaded APK, and launching the system installer. verifyArchive first
 * reruns the downloader's file check. It then parses the archive for its package name, version
 * code and single signer digest, and passes them to validateArchiveIdentity. launchInstaller
 * accepts only a content URI from this app's updates authority and grants the installer read
 * access to it.
 */
package cn.dravitro.route.update

import android.app.Activity
import android.content.ClipData
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * contentUri defaults to FileProvider for the updates authority. It can be replaced, but
 * launchInstaller still checks whatever URI it returns.
 */
class AndroidUpdateInstallPlatform(
    private val activity: Activity,
    private val contentUri: (File) -> Uri = { file ->
        FileProvider.getUriForFile(activity, "${activity.packageName}.updates", file)
    },
) : UpdateInstallPlatform {
    override fun canInstallPackages() = activity.packageManager.canRequestPackageInstalls()

    override fun openPermissionSettings() {
        activity.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, "package:${activity.packageName}".toUri())
        )
    }

    override suspend fun verifyArchive(manifest: UpdateManifest, file: File): Unit = withContext(Dispatchers.IO) {
        val installed = InstalledAppIdentity.read(activity)
        UpdateDownloader(File(activity.cacheDir, "updates"), installed.versionCode)
            .verifyDownloaded(manifest, file)
        // From API 28, signing certificates replace the deprecated signatures; the version code
        // and signer lookups below follow the same split.
        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val info = checkNotNull(activity.packageManager.getPackageArchiveInfo(file.absolutePath, flags)) {
            "Cannot parse APK"
        }
        val version = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
        val signers = if (Build.VERSION.SDK_INT >= 28) info.signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") info.signatures
        // Exactly one signer is accepted. A null or multi-signer set throws
        // IllegalArgumentException.
        require(signers != null && signers.size == 1)
        val signer = MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray()).toHex()
        validateArchiveIdentity(installed, manifest, info.packageName, version, signer)
    }

    override fun launchInstaller(file: File) {
        val uri = contentUri(file)
        require(uri.scheme == ContentResolver.SCHEME_CONTENT && uri.authority == "${activity.packageName}.updates")
        activity.startActivity(
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // Without this grant, the installer could not read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                clipData = ClipData.newRawUri("应用更新", uri)
            },
        )
    }
}
