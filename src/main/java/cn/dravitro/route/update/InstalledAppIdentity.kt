package cn.dravitro.route.update

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * The installed app as updates see it: package, version code and the SHA-256 of its one signing
 * certificate.
 */
class InstalledAppIdentity(
    val packageName: String,
    val versionCode: Long,
    val certificateSha256: String,
) {
    /** Checks manifests signed with the update-signing key against this install and device. */
    fun verifier() = UpdateManifestVerifier(
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(UPDATE_SIGNING_KEY))),
        versionCode,
        certificateSha256,
        Build.VERSION.SDK_INT,
    )

    companion object {
        // X.509 DER, base64, of the RSA key that signs update manifests.
        private const val UPDATE_SIGNING_KEY =
            "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAsEbK1t1ndBuiG1g3uHNYyqrhdrh7YSZ3Y1qQPFRktO5ePNAB6mpMcGw3ju8CmTkcUnTGxEaVLetMt2OoKSH+XwbfWSYO73SrluaZ15+ifHuRLt1iEUmMp7Z8oUET3iaBLZDIy7hSK9GsMv0c3BJN89JsvZVD1a9Fo0eUsnejfB654xsYGmEQyMw3gEQ1kcrzXBuoGpuUdPlF88MTQ4pZ0dR12DPwiTCmrYldxP0C7nLHGfF04vHLywxhmqsXgF6DKPomuWfF2Ivwq9lulZpoxx/d82kJRdB9NJrpRISILPjTex0Lp6XN6c7DqcXfmmAyHFGVUxVqcKi2mytgxAJV5CxUfOW7BFcs6YL5A6kuGefkG5LXXyiqJgaFRGJQi2VYz6DqL1c1PlcJ+dc/qPeVuohvkMYOFeSi/yGbP1cWnDEK5rMdiwbFBfFUhQOURXYOQSgQo/NASYmcXf7k2ZgHLE5qquzeHzxtoNvZksKJdLfDZEeKGchcB9ogRQEqbZ0PAgMBAAE="

        /** Fails unless the app has exactly one signer and it is the one UpdateProtocol names. */
        fun read(context: Context): InstalledAppIdentity {
            val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
            @Suppress("DEPRECATION")
            val info = context.packageManager.getPackageInfo(context.packageName, flags)
            val version = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
            val signers = if (Build.VERSION.SDK_INT >= 28) info.signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") info.signatures
            require(signers != null && signers.size == 1)
            val certificate = MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray()).toHex()
            require(certificate == UpdateProtocol.CERTIFICATE_SHA256) { "Unknown signing certificate" }
            return InstalledAppIdentity(info.packageName, version, certificate)
        }
    }
}
