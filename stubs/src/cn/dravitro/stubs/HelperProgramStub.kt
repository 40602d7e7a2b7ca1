// Stand-in for the helper program on a second device: speaks HelperTransport's protocol on loopback.
package cn.dravitro.stubs

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Each connection gets a hello with a fresh nonce; every request must carry a valid HMAC, that
 * nonce and a rising seq, or the connection is dropped (counted in [rejected]). Accepted commands
 * work on one device-wide state that outlives connections: idle, or following one session.
 * status always answers; start needs idle; progress and stop need the followed session; others
 * are refused with an error code.
 */
class HelperProgramStub(token: String, private val capability: String = CAPABILITY) : AutoCloseable {
    private val key = Base64.getDecoder().decode(token.trim()).also { require(it.size == 32) { "token must be 32 bytes" } }
    private val server = ServerSocket(0, 4, InetAddress.getLoopbackAddress())
    private val clients = CopyOnWriteArrayList<Socket>()
    val port: Int get() = server.localPort

    /** Session the helper follows, or null while idle. */
    @Volatile var following: String? = null
        private set
    /** Last elapsed time reported for the followed session. */
    @Volatile var elapsed = 0L
        private set
    private val rejections = AtomicInteger()
    /** Requests dropped for a bad MAC, a replay or a malformed envelope. */
    val rejected: Int get() = rejections.get()

    fun start(): HelperProgramStub = apply {
        Thread({
            while (!server.isClosed) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                if (clients.size >= 4) {
                    client.close()
                    continue
                }
                clients += client
                Thread({ serve(client) }, "helper-stub-client").apply { isDaemon = true }.start()
            }
        }, "helper-stub").apply { isDaemon = true }.start()
    }

    private fun serve(socket: Socket) = socket.use {
        try {
            socket.soTimeout = 60_000
            val nonce = UUID.randomUUID().toString()
            val out = socket.getOutputStream()
            out.write((JSONObject().put("version", 1).put("nonce", nonce).toString() + "\n").toByteArray(StandardCharsets.UTF_8))
            var last = 0L
            while (true) {
                val line = readLine(socket) ?: break
                val envelope = JSONObject(line)
                val data = envelope.getString("data")
                val request = if (MessageDigest.isEqual(mac(data), Base64.getDecoder().decode(envelope.getString("mac")))) {
                    JSONObject(String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8))
                } else {
                    null
                }
                // Bad MACs, other connections' nonces and replayed or stale seqs end the connection.
                if (request == null || request.getInt("version") != 1 || request.getString("nonce") != nonce || request.getLong("seq") <= last) {
                    rejections.incrementAndGet()
                    break
                }
                last = request.getLong("seq")
                val reply = handle(request.getString("command"), request.optString("session"), request.optLong("elapsed"))
                    .put("version", 1).put("nonce", nonce).put("seq", last)
                    .put("session", request.optString("session")).put("elapsed", request.optLong("elapsed"))
                val payload = Base64.getEncoder().encodeToString(reply.toString().toByteArray(StandardCharsets.UTF_8))
                val answer = JSONObject().put("data", payload).put("mac", Base64.getEncoder().encodeToString(mac(payload)))
                out.write((answer.toString() + "\n").toByteArray(StandardCharsets.UTF_8))
            }
        } catch (_: IOException) {
            // A closed or timed-out socket just ends the connection.
        } catch (_: Exception) {
            rejections.incrementAndGet()
        } finally {
            clients -= socket
        }
    }

    @Synchronized
    private fun handle(command: String, session: String, at: Long): JSONObject {
        val current = following
        val error = when (command) {
            "status" -> null
            "start" -> when {
                current != null -> "busy"
                session.isEmpty() || at < 0 -> "bad-request"
                capability != CAPABILITY -> "unsupported"
                else -> run { following = session; elapsed = at; null }
            }
            "progress" -> when {
                current == null -> "not-following"
                current != session -> "wrong-session"
                at < elapsed -> "out-of-order"
                else -> run { elapsed = at; null }
            }
            "stop" -> when {
                current == null -> "not-following"
                current != session -> "wrong-session"
                else -> run { following = null; elapsed = 0; null }
            }
            else -> "unknown-command"
        }
        val reply = JSONObject().put("ok", error == null).put("state", if (following == null) "idle" else "following")
            .put("publisher", following ?: "none").put("capability", capability)
        return if (error == null) reply else reply.put("error", error)
    }

    private fun mac(data: String): ByteArray = Mac.getInstance("HmacSHA256").apply {
        init(SecretKeySpec(key, "HmacSHA256"))
    }.doFinal(data.toByteArray(StandardCharsets.UTF_8))

    // One newline-terminated line of at most 8192 bytes; null at end of stream.
    private fun readLine(socket: Socket): String? {
        val bytes = ByteArrayOutputStream()
        while (true) {
            val next = socket.getInputStream().read()
            if (next < 0) return null
            if (next == '\n'.code) return bytes.toString(StandardCharsets.UTF_8)
            require(bytes.size() < 8_192) { "request too large" }
            bytes.write(next)
        }
    }

    override fun close() {
        server.close()
        clients.forEach { runCatching { it.close() } }
    }

    companion object {
        const val CAPABILITY = "synthetic-diagnostic"

        /** A fresh pairing token: 32 random bytes, base64. */
        fun token(): String = Base64.getEncoder().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))
    }
}
