package cn.dravitro.route.device

import java.net.InetAddress
import java.net.ServerSocket
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** HelperTransport against a scripted peer: what it sends is honest, what it answers is chosen per case. */
class HelperTransportTest {
    private val key = ByteArray(32) { it.toByte() }
    private val token = Base64.getEncoder().encodeToString(key)
    private val server = ServerSocket(0, 4, InetAddress.getLoopbackAddress())

    @After
    fun close() = server.close()

    private fun mac(data: String, with: ByteArray) =
        Base64.getEncoder().encodeToString(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(with, "HmacSHA256")) }.doFinal(data.toByteArray()))

    /** Connects to a peer that greets with [hello] and answers each request with [reply] (request, answers sent so far). */
    private fun peer(
        hello: JSONObject = JSONObject().put("version", 1).put("nonce", UUID.randomUUID().toString()),
        reply: (JSONObject, List<String>) -> String = { request, _ -> answer(request) },
    ): HelperTransport {
        thread(isDaemon = true) {
            server.accept().use { socket ->
                val out = socket.getOutputStream()
                out.write("$hello\n".toByteArray())
                val sent = mutableListOf<String>()
                socket.getInputStream().bufferedReader().lineSequence().forEach { line ->
                    val envelope = JSONObject(line)
                    // The transport's own requests must always carry a valid MAC.
                    check(mac(envelope.getString("data"), key) == envelope.getString("mac"))
                    val request = JSONObject(String(Base64.getDecoder().decode(envelope.getString("data"))))
                    val answer = reply(request, sent)
                    sent += answer
                    out.write("$answer\n".toByteArray())
                }
            }
        }
        return HelperTransport("127.0.0.1", server.localPort, token)
    }

    /** The honest reply to [request], changed by [change] and signed with [signer]. */
    private fun answer(request: JSONObject, signer: ByteArray = key, change: JSONObject.() -> Unit = {}): String {
        val body = JSONObject().put("version", 1).put("ok", true).put("state", "idle").put("publisher", "none").put("capability", "synthetic-diagnostic")
        listOf("nonce", "seq", "session", "elapsed").forEach { body.put(it, request.get(it)) }
        val data = Base64.getEncoder().encodeToString(body.apply(change).toString().toByteArray())
        return JSONObject().put("data", data).put("mac", mac(data, signer)).toString()
    }

    private fun refused(message: String, block: () -> Unit) =
        assertEquals(message, assertThrows(IllegalArgumentException::class.java, block).message)

    @Test
    fun rejectsForgedReplayedAndForeignReplies() {
        // The second answer replays the first, which carries the old seq.
        peer { request, sent -> sent.firstOrNull() ?: answer(request) }.use {
            assertEquals(HelperReply("idle", "none", "synthetic-diagnostic"), it.command("status"))
            refused("辅助设备回复不属于当前请求") { it.command("status") }
        }
        peer { request, _ -> answer(request, signer = ByteArray(32)) }.use { refused("辅助设备身份验证失败") { it.command("status") } }
        peer { request, _ -> answer(request) { put("nonce", UUID.randomUUID().toString()) } }.use {
            refused("辅助设备回复不属于当前请求") { it.command("status") }
        }
        peer { request, _ -> answer(request) { put("session", "other") } }.use {
            refused("辅助设备回复不属于当前请求") { it.command("start", "s1", 0) }
        }
        peer { request, _ -> answer(request) { put("elapsed", 1_000) } }.use {
            refused("辅助设备进度不一致") { it.command("progress", "s1", 2_000) }
        }
    }

    @Test
    fun refusalCarriesTheHelperState() {
        // A refusal wins over a progress mismatch, and keeps the reply for the caller.
        peer { request, _ -> answer(request) { put("ok", false).put("error", "busy").put("state", "following").put("elapsed", 0) } }.use {
            val error = assertThrows(HelperCommandException::class.java) { it.command("start", "s1", 3_000) }
            assertEquals("busy", error.errorCode)
            assertEquals("following", error.reply.state)
        }
    }

    @Test
    fun checksTokenAddressAndHandshake() {
        refused("配对码格式无效") { HelperTransport("127.0.0.1", server.localPort, Base64.getEncoder().encodeToString(ByteArray(16))) }
        refused("请填写电脑的局域网 IPv4 地址及端口") { HelperTransport("8.8.8.8", 43821, token) }
        refused("请填写电脑的局域网 IPv4 地址及端口") { HelperTransport("192.168.1.2", 80, token) }
        refused("辅助程序版本不兼容") { peer(JSONObject().put("version", 2).put("nonce", UUID.randomUUID().toString())) }
        refused("辅助程序握手无效") { peer(JSONObject().put("version", 1).put("nonce", "short")) }
        listOf("10.0.0.1", "127.0.0.1", "172.16.0.1", "172.31.255.255", "192.168.0.10").forEach { assertTrue(it, HelperTransport.isLocalAddress(it)) }
        listOf("172.32.0.1", "192.169.0.1", "11.0.0.1", "10.0.0", "10.0.0.256", "10.a.0.1", "localhost").forEach { assertFalse(it, HelperTransport.isLocalAddress(it)) }
    }
}
