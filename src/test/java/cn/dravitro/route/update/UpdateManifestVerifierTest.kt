/*
 * Checks UpdateManifestVerifier on envelopes signed with a key pair made for the test. The refused
 * helper wraps a Base64 payload, a Base64 signature and an algorithm label under signed. It
 * returns the verifier's error message, or null when the verifier accepts. Each case starts from
 * the valid payload and changes one thing.
 */
package cn.dravitro.route.update

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class UpdateManifestVerifierTest {
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.genKeyPair()
    /**
     * With 30 as the last argument, a payload minSdk of 26 passes and 31 is refused.
     */
    private val verifier = UpdateManifestVerifier(keys.public, 1, UpdateProtocol.CERTIFICATE_SHA256, 30)
    private val manifest = manifestFor(ByteArray(10))

    private fun payload() = JSONObject().put("schema", 1).put("package", UpdateProtocol.PACKAGE).put("version", manifest.version)
        .put("versionCode", manifest.versionCode).put("minSdk", 26).put("bytes", manifest.bytes).put("sha256", manifest.sha256)
        .put("certificateSha256", manifest.certificateSha256).put("versionUrl", manifest.versionUrl).put("releaseNotes", JSONArray())

    private fun refused(payload: JSONObject, algorithm: String = "SHA256withRSA", signed: String = payload.toString()) = runCatching {
        // Always signs with SHA256withRSA over signed, which defaults to the payload; the
        // algorithm argument only changes the label the verifier reads.
        val signature = Signature.getInstance("SHA256withRSA").run { initSign(keys.private); update(signed.toByteArray()); sign() }
        val envelope = JSONObject().put("algorithm", algorithm).put("payload", Base64.getEncoder().encodeToString(payload.toString().toByteArray()))
            .put("signature", Base64.getEncoder().encodeToString(signature))
        verifier.verify(JSONObject().put("signed", envelope).toString().toByteArray())
    }.exceptionOrNull()?.message

    @Test
    fun acceptsOnlySignedManifestsForThisInstall() {
        assertEquals(null, refused(payload()))
        // The signature covers versionCode 3 while the payload still says 2.
        assertEquals("Invalid manifest signature", refused(payload(), signed = payload().put("versionCode", 3).toString()))
        assertEquals("Unknown signing algorithm", refused(payload(), algorithm = "SHA1withRSA"))
        assertEquals("Wrong package", refused(payload().put("package", "cn.other.app")))
        assertEquals("Wrong signing certificate", refused(payload().put("certificateSha256", "b".repeat(64))))
        assertEquals("Unsupported Android version", refused(payload().put("minSdk", 31)))
        // A plain http URL to another host is refused.
        assertEquals("Unsafe update URL", refused(payload().put("versionUrl", "http://evil.example/sport-preview.apk")))
    }
}
