// Stand-in for the update server: a signed latest.json and the APK over HTTP on loopback.
package cn.dravitro.stubs

import cn.dravitro.route.update.UpdateProtocol
import cn.dravitro.route.update.toHex
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves the manifest for [versionCode] (version "1.0.<code>" unless given) at the path of
 * UpdateProtocol.MANIFEST_URL, signed with the stand-in key in stubs/, and the APK at its
 * versionUrl path. sha256 and bytes are computed from [apk]; [served] may be swapped afterwards to
 * hand out other bytes than the manifest names. The app reaches it once the system property
 * `dravitro.hosts` holds [hostMapping].
 */
class UpdateServerStub(
    versionCode: Long,
    apk: ByteArray,
    version: String = "1.0.$versionCode",
    certificateSha256: String = UpdateProtocol.CERTIFICATE_SHA256,
    notes: List<String> = listOf("测试更新 $version"),
    key: File = File("stubs/update-signing-key.pem"),
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 4)
    private val apkUrl = "${UpdateProtocol.BASE_URL}releases/$version-$versionCode/sport-preview.apk"
    @Volatile var served: ByteArray = apk
    /** Paths requested so far, in order. */
    val requested: MutableList<String> = CopyOnWriteArrayList()
    val port: Int get() = server.address.port

    /** The signed envelope, exactly as UpdateManifestVerifier reads it. */
    val manifest: ByteArray = run {
        val payload = JSONObject()
            .put("schema", 1)
            .put("package", UpdateProtocol.PACKAGE)
            .put("version", version)
            .put("versionCode", versionCode)
            .put("minSdk", 26)
            .put("bytes", apk.size.toLong())
            .put("sha256", MessageDigest.getInstance("SHA-256").digest(apk).toHex())
            .put("certificateSha256", certificateSha256)
            .put("versionUrl", apkUrl)
            .put("releaseNotes", JSONArray(notes))
            .toString().toByteArray(Charsets.UTF_8)
        val pem = key.readLines().dropWhile { !it.startsWith("-----BEGIN") }.drop(1).takeWhile { !it.startsWith("-----END") }
        val private = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem.joinToString(""))))
        val signature = Signature.getInstance("SHA256withRSA").run { initSign(private); update(payload); sign() }
        val signed = JSONObject()
            .put("algorithm", "SHA256withRSA")
            .put("payload", Base64.getEncoder().encodeToString(payload))
            .put("signature", Base64.getEncoder().encodeToString(signature))
        JSONObject().put("signed", signed).toString().toByteArray(Charsets.UTF_8)
    }

    fun start() {
        server.createContext("/") { exchange ->
            exchange.use {
                val path = exchange.requestURI.path
                requested += path
                val body = when {
                    exchange.requestMethod != "GET" -> null
                    path == URL(UpdateProtocol.MANIFEST_URL).path -> manifest
                    path == URL(apkUrl).path -> served
                    else -> null
                }
                if (body == null) {
                    exchange.sendResponseHeaders(404, -1)
                } else {
                    exchange.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.size.toLong())
                    exchange.responseBody.write(body)
                }
            }
        }
        server.start()
    }

    /** "host=127.0.0.1:port" for the update host, the form HostOverrides reads. */
    fun hostMapping(): String = "${URL(UpdateProtocol.MANIFEST_URL).host}=127.0.0.1:$port"

    override fun close() = server.stop(0)
}
