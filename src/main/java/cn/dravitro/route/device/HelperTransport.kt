/*
 * Opens a TCP connection to a private-range IPv4 host, reads a version-1 hello that supplies a
 * 36-character nonce, then exchanges newline-terminated JSON envelopes. Each request is
 * Base64-encoded JSON whose text is signed with HMAC-SHA256 under the 32-byte pairing key. Each
 * reply must carry a valid MAC and echo the request's version, nonce, sequence and session before
 * it is accepted. Failures surface as exceptions, and close zeroes the key.
 */
package cn.dravitro.route.device

import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

class HelperTransport(host: String, port: Int, token: String) : HelperLink {
    private val key: ByteArray
    private val socket: Socket
    private val nonce: String
    /**
     * Incremented before each send, so the first request carries 1.
     */
    private var seq = 0L

    init {
        val decoded = Base64.getDecoder().decode(token.trim())
        // A malformed Base64 token throws from the decoder before this size check.
        require(decoded.size == 32) { "配对码格式无效" }
        key = decoded
        socket = Socket()
        // Only loopback or private dotted-quad hosts and ports 1024..65535 pass.
        require(isLocalAddress(host) && port in 1024..65535) { "请填写电脑的局域网 IPv4 地址及端口" }
        try {
            socket.connect(InetSocketAddress(host, port), 2_000)
            socket.soTimeout = 2_000
            socket.tcpNoDelay = true
            val hello = JSONObject(readLine())
            require(hello.getInt("version") == 1) { "辅助程序版本不兼容" }
            nonce = hello.getString("nonce")
            require(nonce.length == 36) { "辅助程序握手无效" }
        } catch (error: Exception) {
            socket.close()
            key.fill(0)
            throw error
        }
    }

    override fun command(command: String, session: String, elapsed: Long): HelperReply {
        val number = ++seq
        val request = JSONObject()
            .put("version", 1)
            .put("nonce", nonce)
            .put("session", session)
            .put("seq", number)
            .put("command", command)
            .put("elapsed", elapsed)
        // The MAC covers this Base64 text, so both sides must sign the identical string.
        val data = Base64.getEncoder().encodeToString(request.toString().toByteArray(StandardCharsets.UTF_8))
        val envelope = JSONObject().put("data", data).put("mac", Base64.getEncoder().encodeToString(mac(data)))
        socket.getOutputStream().write((envelope.toString() + "\n").toByteArray(StandardCharsets.UTF_8))
        val response = JSONObject(readLine())
        val payload = response.getString("data")
        // MessageDigest.isEqual compares the MACs in constant time.
        require(MessageDigest.isEqual(mac(payload), Base64.getDecoder().decode(response.getString("mac")))) {
            "辅助设备身份验证失败"
        }
        val body = JSONObject(String(Base64.getDecoder().decode(payload), StandardCharsets.UTF_8))
        // A late reply to an earlier request, such as seq 3 while number is 4, fails here.
        require(
            body.getInt("version") == 1 &&
                body.getString("nonce") == nonce &&
                body.getLong("seq") == number &&
                body.getString("session") == session
        ) { "辅助设备回复不属于当前请求" }
        val reply = HelperReply(
            body.getString("state"),
            body.getString("publisher"),
            body.getString("capability")
        )
        // Refusals throw before the elapsed check, which applies only to accepted replies.
        if (!body.getBoolean("ok")) throw HelperCommandException(reply, body.optString("error"))
        require(body.getLong("elapsed") == elapsed) { "辅助设备进度不一致" }
        return reply
    }

    private fun mac(data: String): ByteArray = Mac.getInstance("HmacSHA256").apply {
        init(SecretKeySpec(key, "HmacSHA256"))
    }.doFinal(data.toByteArray(StandardCharsets.UTF_8))

    // Reads one newline-terminated line within an overall two-second deadline.
    private fun readLine(): String {
        val bytes = ArrayList<Byte>()
        // The two-second limit covers the whole line, not each single-byte read.
        val deadline = System.nanoTime() + 2_000_000_000L
        while (true) {
            val remaining = (deadline - System.nanoTime()) / 1_000_000
            if (remaining <= 0) error("辅助设备回复超时")
            // Socket timeout follows the time left, clamped to 1..2000 ms; with 150 ms left a
            // blocked read times out after 150 ms.
            socket.soTimeout = remaining.coerceAtMost(2_000).coerceAtLeast(1).toInt()
            val next = socket.getInputStream().read()
            if (next < 0) error("辅助设备已断开")
            if (next == '\n'.code) break
            // The newline is not counted, so at most 8192 payload bytes are accepted.
            require(bytes.size < 8_192) { "辅助设备回复过大" }
            bytes.add(next.toByte())
        }
        // Bytes are decoded once at the end so multi-byte UTF-8 characters are never split.
        return String(bytes.toByteArray(), StandardCharsets.UTF_8)
    }

    override fun close() {
        socket.close()
        key.fill(0)
    }

    companion object {
        fun isLocalAddress(host: String): Boolean {
            val parts = host.split('.').map { it.toIntOrNull() ?: return false }
            return parts.size == 4 && parts.all { it in 0..255 } && (
                parts[0] == 10 ||
                    parts[0] == 127 ||
                    (parts[0] == 172 && parts[1] in 16..31) ||
                    (parts[0] == 192 && parts[1] == 168)
                )
        }
    }
}
