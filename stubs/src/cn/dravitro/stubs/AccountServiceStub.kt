// Stand-in for the project's account service at https://api.example/sport-api/v1/, reached on
// loopback through the dravitro.hosts setting (HostOverrides). State lives in memory; login and
// delete codes are written to the outbox file instead of e-mail; trial claims are always refused.
// stubs/account-tls.p12 is the stand-in's own TLS key (self-signed, password "account-stub"), made with
//   keytool -genkeypair -alias account -keyalg EC -groupname secp256r1 -validity 3650 \
//     -dname CN=api.example -ext SAN=dns:api.example,ip:127.0.0.1 \
//     -storetype PKCS12 -keystore stubs/account-tls.p12 -storepass account-stub
package cn.dravitro.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject

class AccountServiceStub(
    private val outbox: File,
    private val keystore: File = KEYSTORE,
    private val now: () -> Long = { System.currentTimeMillis() },
) : AutoCloseable {
    private class User(val id: String, val email: String, val createdAt: String)
    private class Session(val email: String, val expiresAt: Long)
    private class Code(val value: String, val expiresAt: Long, var attempts: Int)
    private class Reply(val status: Int, val body: JSONObject?)
    private class Refusal(val status: Int, val code: String, val retryAfterSeconds: Int = 0) : Exception(code)

    private val lock = Any()
    private val random = SecureRandom()
    private val users = HashMap<String, User>()
    private val sessions = HashMap<String, Session>()
    // Keyed by "purpose email".
    private val codes = HashMap<String, Code>()
    private val sentAt = HashMap<String, Long>()
    private var server: HttpsServer? = null
    private var pool: ExecutorService? = null

    val port: Int get() = server?.address?.port ?: error("not started")

    fun hostMapping(): String = "api.example=127.0.0.1:$port"

    /** The newest code the outbox holds for this address and purpose, as the user would read it. */
    fun codeFor(email: String, purpose: String): String? = synchronized(lock) {
        if (!outbox.exists()) null
        else outbox.readLines().map { it.split(' ') }.lastOrNull { it.size == 3 && it[0] == email && it[1] == purpose }?.get(2)
    }

    // Default providers on purpose: under Robolectric, Conscrypt comes first and SunJSSE fails to start.
    fun start(): AccountServiceStub {
        val created = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 16)
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore(keystore), PASSWORD) }
        created.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        created.createContext("/sport-api/v1/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        pool = Executors.newFixedThreadPool(4) { task -> Thread(task, "account-stub").apply { isDaemon = true } }
        created.executor = pool
        created.start()
        server = created
        return this
    }

    override fun close() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val bytes = exchange.requestBody.readNBytes(MAX_REQUEST + 1)
            if (bytes.size > MAX_REQUEST) throw Refusal(413, "too_large")
            val body = if (bytes.isEmpty()) JSONObject() else JSONObject(String(bytes, Charsets.UTF_8))
            val bearer = exchange.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7).orEmpty()
            synchronized(lock) { route(exchange.requestMethod, exchange.requestURI.path.removePrefix("/sport-api/v1/"), bearer, body) }
        } catch (refusal: Refusal) {
            val error = JSONObject().put("code", refusal.code)
            if (refusal.retryAfterSeconds > 0) error.put("retryAfterSeconds", refusal.retryAfterSeconds)
            Reply(refusal.status, JSONObject().put("error", error))
        } catch (_: Exception) {
            Reply(400, JSONObject().put("error", JSONObject().put("code", "bad_request")))
        }
        val out = reply.body?.toString()?.toByteArray(Charsets.UTF_8)
        if (out != null) exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(reply.status, out?.size?.toLong() ?: -1L)
        if (out != null) exchange.responseBody.write(out)
    }

    private fun route(method: String, path: String, bearer: String, body: JSONObject): Reply {
        val expected = METHODS[path] ?: throw Refusal(404, "not_found")
        if (method != expected) throw Refusal(405, "method_not_allowed")
        return when (path) {
            "health" -> Reply(200, JSONObject().put("status", "ok"))
            "policy" -> Reply(200, JSONObject()
                .put("accountEnabled", true).put("trialEnabled", true).put("freeBeta", false)
                .put("trialDays", TRIAL_DAYS).put("termsVersion", LEGAL_VERSION).put("privacyVersion", LEGAL_VERSION))
            "auth/code" -> sendCode(body, bearer)
            "auth/verify" -> {
                val email = email(body.getString("email"))
                consume("login $email", body.getString("code"))
                val user = users.getOrPut(email) { User(UUID.randomUUID().toString(), email, Instant.ofEpochMilli(now()).toString()) }
                val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also { random.nextBytes(it) })
                val expiresAt = now() + TOKEN_SECONDS * 1000L
                sessions[token] = Session(email, expiresAt)
                Reply(200, profile(user).put("token", token).put("expiresAt", Instant.ofEpochMilli(expiresAt).toString()))
            }
            "me" -> Reply(200, profile(user(bearer)))
            "trial/claim" -> {
                user(bearer)
                throw Refusal(403, "trial_unavailable")
            }
            "auth/logout" -> {
                user(bearer)
                sessions.remove(bearer)
                Reply(204, null)
            }
            "auth/logout-all" -> {
                val user = user(bearer)
                sessions.values.removeIf { it.email == user.email }
                Reply(204, null)
            }
            "account/delete" -> {
                val user = user(bearer)
                consume("delete ${user.email}", body.getString("code"))
                users.remove(user.email)
                sessions.values.removeIf { it.email == user.email }
                codes.remove("login ${user.email}")
                Reply(204, null)
            }
            else -> throw Refusal(404, "not_found")
        }
    }

    private fun sendCode(body: JSONObject, bearer: String): Reply {
        val email = email(body.getString("email"))
        val purpose = body.getString("purpose")
        if (purpose != "login" && purpose != "delete") throw Refusal(400, "bad_request")
        if (body.optString("termsVersion") != LEGAL_VERSION || body.optString("privacyVersion") != LEGAL_VERSION) {
            throw Refusal(400, "consent_required")
        }
        // A delete code goes only to the signed-in user's own address.
        if (purpose == "delete" && user(bearer).email != email) throw Refusal(403, "bad_request")
        val key = "$purpose $email"
        val wait = (sentAt[key] ?: Long.MIN_VALUE / 2) + COOLDOWN_SECONDS * 1000L - now()
        if (wait > 0) throw Refusal(429, "rate_limited", ((wait + 999) / 1000).toInt())
        val code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000))
        try {
            outbox.appendText("$email $purpose $code\n")
        } catch (_: IOException) {
            throw Refusal(503, "delivery_failed")
        }
        codes[key] = Code(code, now() + CODE_SECONDS * 1000L, ATTEMPTS)
        sentAt[key] = now()
        return Reply(200, JSONObject().put("sent", true)
            .put("retryAfterSeconds", COOLDOWN_SECONDS).put("expiresInSeconds", CODE_SECONDS))
    }

    // A code is used once; a wrong guess spends one attempt, and the last one drops the code.
    private fun consume(key: String, given: String) {
        val code = codes[key]
        if (code == null || now() >= code.expiresAt) {
            codes.remove(key)
            throw Refusal(400, "invalid_code")
        }
        if (!MessageDigest.isEqual(code.value.toByteArray(), given.toByteArray())) {
            if (--code.attempts <= 0) codes.remove(key)
            throw Refusal(400, "invalid_code")
        }
        codes.remove(key)
    }

    private fun user(bearer: String): User {
        val session = sessions[bearer] ?: throw Refusal(401, "unauthorized")
        if (now() >= session.expiresAt) {
            sessions.remove(bearer)
            throw Refusal(401, "unauthorized")
        }
        return users[session.email] ?: throw Refusal(401, "unauthorized")
    }

    private fun email(value: String): String = value.trim().lowercase(Locale.ROOT)
        .takeIf { it.length <= 254 && EMAIL.matches(it) } ?: throw Refusal(400, "invalid_email")

    private fun profile(user: User): JSONObject = JSONObject()
        .put("user", JSONObject().put("id", user.id).put("email", user.email).put("createdAt", user.createdAt))
        .put("trial", JSONObject().put("status", "not_claimed").put("startsAt", JSONObject.NULL).put("endsAt", JSONObject.NULL))

    companion object {
        val KEYSTORE = File("stubs/account-tls.p12")
        const val LEGAL_VERSION = "2026-10-27"
        const val CODE_SECONDS = 600
        const val COOLDOWN_SECONDS = 60
        const val TOKEN_SECONDS = 30 * 86_400
        const val ATTEMPTS = 5
        const val TRIAL_DAYS = 7
        private const val MAX_REQUEST = 8 * 1024
        private const val ALIAS = "account"
        private val PASSWORD = "account-stub".toCharArray()
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val METHODS = mapOf(
            "health" to "GET", "policy" to "GET", "me" to "GET",
            "auth/code" to "POST", "auth/verify" to "POST", "trial/claim" to "POST",
            "auth/logout" to "POST", "auth/logout-all" to "POST", "account/delete" to "POST",
        )

        private fun keyStore(file: File): KeyStore =
            KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD) } }

        /**
         * Makes HTTPS clients of this JVM trust the stand-in's certificate (and only it), as the
         * default SSLContext and the default HttpsURLConnection socket factory.
         */
        fun trustForThisProcess(keystore: File = KEYSTORE) {
            val trusted = KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry(ALIAS, keyStore(keystore).getCertificate(ALIAS))
            }
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }
            val context = SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
            SSLContext.setDefault(context)
            HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
        }
    }
}
