/*
 * Immutable update metadata, compared with the installed build by strictly greater version code.
 */
package cn.dravitro.route.update

data class UpdateManifest(val version: String, val versionCode: Long, val minSdk: Int, val bytes: Long, val sha256: String, val certificateSha256: String, val versionUrl: String, val releaseNotes: List<String>) {
    /**
     * An equal version code returns false, so reinstalling the same build is never offered as an
     * update.
     */
    fun isNewerThan(installedVersionCode: Long): Boolean = versionCode > installedVersionCode
}
