// Stand-in for the device keystore: an in-memory "AndroidKeyStore" JCA provider for the JVM.
package cn.dravitro.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Provides KeyStore "AndroidKeyStore" (secret keys only, held for the life of the JVM) and
 * KeyGenerator "AES", which takes a KeyGenParameterSpec and stores the new key under its alias.
 * The spec is read through its getters by reflection, so specs from any Robolectric sandbox work.
 */
object AndroidKeyStoreStub {
    private const val NAME = "AndroidKeyStore"
    private val keys = ConcurrentHashMap<String, Pair<SecretKey, Date>>()

    /** Registers the provider once per JVM; later calls do nothing. */
    @Synchronized
    fun install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(StubProvider())
    }

    @Suppress("DEPRECATION")
    private class StubProvider : Provider(NAME, 1.0, "AndroidKeyStore stand-in") {
        init {
            putService(object : Service(this@StubProvider, "KeyStore", NAME, Store::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = Store()
            })
            putService(object : Service(this@StubProvider, "KeyGenerator", "AES", Generator::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = Generator()
            })
        }
    }

    private class Generator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var size = 0
        private var random: SecureRandom? = null

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            if (params?.javaClass?.name != "android.security.keystore.KeyGenParameterSpec") {
                throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
            }
            fun read(getter: String) = params.javaClass.getMethod(getter).invoke(params)
            val alias = read("getKeystoreAlias") as String
            // -1 means unset, which the device keystore treats as 128 bits for AES.
            val size = (read("getKeySize") as Int).let { if (it == -1) 128 else it }
            if (alias.isEmpty() || size !in setOf(128, 192, 256)) throw InvalidAlgorithmParameterException("Bad alias or key size")
            // Purpose bits 1 and 2 are KeyProperties.PURPOSE_ENCRYPT and PURPOSE_DECRYPT.
            if ((read("getPurposes") as Int) and 3 == 0) throw InvalidAlgorithmParameterException("AES key needs encrypt or decrypt")
            this.alias = alias
            this.size = size
            this.random = random
        }

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")

        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")

        override fun engineGenerateKey(): SecretKey {
            val alias = checkNotNull(alias) { "Not initialized" }
            val bytes = ByteArray(size / 8).also((random ?: SecureRandom())::nextBytes)
            // This returns a plain SecretKeySpec holding the raw bytes, usable by any cipher in
            // any mode. The device keystore differs: its AES keys give null from getEncoded and
            // work only inside the keystore, with the purposes, modes and padding their spec
            // allows. The spec's other settings are not read here.
            return SecretKeySpec(bytes, "AES").also { keys[alias] = it to Date() }
        }
    }

    private class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.first
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.second
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = (key as? SecretKey ?: throw java.security.KeyStoreException("Only secret keys")) to Date()
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            // Like the device keystore, it loads only without a stream.
            if (stream != null) throw IllegalArgumentException("AndroidKeyStore takes no stream")
        }
    }
}
