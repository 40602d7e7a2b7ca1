/*
 * Turns a signed update envelope into an UpdateManifest only after every check passes: size limit,
 * strict UTF-8 decoding, RSA signature over the decoded payload, schema and package, SDK range,
 * field formats via UpdateProtocol.validate, and a signing certificate equal to the installed one.
 * Every failure reaches the caller as IllegalArgumentException, so one exception type covers a
 * rejected manifest.
 */
package cn.dravitro.route.update

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.PublicKey
import java.security.Signature
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class UpdateManifestVerifier(
    private val publicKey: PublicKey,
    private val installedVersionCode: Long,
    private val installedCertificateSha256: String,
    private val sdkInt: Int,
) {
    // The envelope carries a base64 payload and its RSA signature; the payload is the manifest JSON.
    fun verify(envelope: ByteArray): UpdateManifest = try {
        // Empty input and anything above 64 KiB are rejected before any parsing.
        require(envelope.size in 1..UpdateProtocol.MAX_MANIFEST_BYTES) { "Manifest exceeds limit" }
        val signed = JSONObject(utf8(envelope)).get("signed") as? JSONObject ?: throw IllegalArgumentException("Missing signed envelope")
        require(signed.text("algorithm") == "SHA256withRSA") { "Unknown signing algorithm" }
        val payload = Base64.getDecoder().decode(signed.text("payload"))
        val signature = Base64.getDecoder().decode(signed.text("signature"))
        // The signature covers the raw payload bytes, and the payload JSON is parsed only after
        // this passes.
        require(Signature.getInstance("SHA256withRSA").run { initVerify(publicKey); update(payload); verify(signature) }) { "Invalid manifest signature" }

        val json = JSONObject(utf8(payload))
        require(json.integer("schema") == 1L) { "Unknown manifest schema" }
        require(json.text("package") == UpdateProtocol.PACKAGE) { "Wrong package" }
        val notesJson = json.get("releaseNotes") as? JSONArray ?: throw IllegalArgumentException("Invalid release notes")
        val minSdk = json.integer("minSdk")
        // For example, on a device with sdkInt 34, a manifest asking for minSdk 35 is rejected,
        // and so is anything below 26.
        require(minSdk in 26..sdkInt) { "Unsupported Android version" }
        UpdateManifest(json.text("version"), json.integer("versionCode"), minSdk.toInt(), json.integer("bytes"), json.text("sha256"), json.text("certificateSha256"), json.text("versionUrl"), List(notesJson.length()) { notesJson.get(it) as? String ?: throw IllegalArgumentException("Invalid release note") }).also {
            UpdateProtocol.validate(it)
            // Needs a positive installed version code and an exact, case-sensitive match between
            // the manifest's certificate digest and the installed one.
            require(installedVersionCode > 0 && it.certificateSha256 == installedCertificateSha256) { "Wrong signing certificate" }
        }
    } catch (exception: IllegalArgumentException) {
        // Validation failures keep their own message; Base64 decoding errors are
        // IllegalArgumentException too and pass through unwrapped.
        throw exception
    } catch (exception: Exception) {
        // JSON parse errors, crypto errors and other failures are wrapped, with the cause
        // attached.
        throw IllegalArgumentException("Invalid signed manifest", exception)
    }

    private fun JSONObject.text(key: String) = get(key) as? String ?: throw IllegalArgumentException("Invalid $key")

    /**
     * Only Int or Long values are accepted, so 1.0 or "1" fails.
     */
    private fun JSONObject.integer(key: String) = when (val value = get(key)) {
        is Int -> value.toLong()
        is Long -> value
        else -> throw IllegalArgumentException("Invalid $key")
    }

    /**
     * Malformed bytes raise an error instead of being silently replaced.
     */
    private fun utf8(bytes: ByteArray) = Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString()
}
