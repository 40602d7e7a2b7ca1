/*
 * Fixed endpoints, size limits and format rules for updates. validate runs on a manifest that has
 * already passed signature checks and rejects it unless every field matches these rules.
 */
package cn.dravitro.route.update

internal object UpdateProtocol {
    const val MANIFEST_URL = "http://203.0.113.10/downloads/sport/latest.json"
    const val BASE_URL = "http://203.0.113.10/downloads/sport/"
    const val PACKAGE = "cn.dravitro.app"
    const val CERTIFICATE_SHA256 = "996f51c4d55855ac6314b3002468eec5a70f5be5d2fd067067901356cf5fc053"
    const val MAX_MANIFEST_BYTES = 64 * 1024
    const val MAX_APK_BYTES = 80L * 1024 * 1024
    /**
     * Three dot-separated numbers with an optional suffix, for example 1.2.3-beta.1.
     */
    private val versionPattern = Regex("[0-9]+\\.[0-9]+\\.[0-9]+(?:-[A-Za-z0-9.-]+)?")
    /**
     * Accepts lowercase hex only, so uppercase digests fail.
     */
    private val digestPattern = Regex("[0-9a-f]{64}")

    fun validate(manifest: UpdateManifest) {
        require(manifest.version.length in 1..64 && versionPattern.matches(manifest.version)) { "Invalid version" }
        require(manifest.versionCode > 0 && manifest.minSdk >= 26) { "Invalid version code or minSdk" }
        // The size must be at least 1 byte and at most 80 MiB.
        require(manifest.bytes in 1..MAX_APK_BYTES) { "APK size exceeds limit" }
        require(digestPattern.matches(manifest.sha256) && digestPattern.matches(manifest.certificateSha256)) { "Invalid SHA-256" }
        // The URL must be rebuilt exactly from version and code: version 1.2.3 with code 45 must
        // equal BASE_URL plus releases/1.2.3-45/sport-preview.apk.
        require(manifest.versionUrl == "$BASE_URL${"releases/${manifest.version}-${manifest.versionCode}/sport-preview.apk"}") { "Unsafe update URL" }
        // Allows at most 20 notes, each non-blank and at most 1000 characters.
        require(manifest.releaseNotes.size <= 20 && manifest.releaseNotes.all { it.isNotBlank() && it.length <= 1000 }) { "Invalid release notes" }
    }
}
