/*
 * Stores the cached credit balance and pending keys as one small JSON object in an AtomicFile
 * under the app's no-backup directory. Each operation runs on Dispatchers.IO. read returns null
 * when no file exists and throws through require on out-of-range data. write checks its limits
 * before it atomically replaces the file.
 */
package cn.dravitro.route.account

import android.content.Context
import android.util.AtomicFile
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class AndroidCreditsStore(context: Context) : CreditsStore {
    private val file = AtomicFile(File(context.applicationContext.noBackupFilesDir, "credits-cache.json"))

    override suspend fun read(): CachedCredits? = withContext(Dispatchers.IO) {
        if (!file.baseFile.exists()) return@withContext null
        val root = JSONObject(String(file.openRead().use { it.accountBytes(8 * 1024) }, Charsets.UTF_8))
        val balance = root.getInt("balance")
        // A balance outside 0..1,000,000 or a key outside 1..128 characters throws
        // IllegalArgumentException instead of returning a partial cache.
        require(balance in 0..1_000_000)
        val keys = root.getJSONArray("pendingKeys")
        CachedCredits(balance, List(keys.length()) { index -> keys.getString(index).also { require(it.length in 1..128) } })
    }

    override suspend fun write(cache: CachedCredits) = withContext(Dispatchers.IO) {
        require(cache.balance >= 0 && cache.pendingKeys.size <= 1_000)
        val root = JSONObject().put("balance", cache.balance).put("pendingKeys", JSONArray(cache.pendingKeys))
        val bytes = root.toString().toByteArray(Charsets.UTF_8)
        // The encoded size is capped at 8 * 1024 bytes, the same figure read passes to
        // accountBytes.
        require(bytes.size <= 8 * 1024)
        val stream = file.startWrite()
        try {
            stream.write(bytes)
            file.finishWrite(stream)
        } catch (e: Exception) {
            // failWrite discards the half-written new file, so the previous contents stay in
            // place, and the error is then rethrown.
            file.failWrite(stream)
            throw e
        }
        Unit
    }

    override suspend fun clear() = withContext(Dispatchers.IO) {
        file.delete()
        check(!file.baseFile.exists()) { "Credits cache removal failed" }
        Unit
    }
}
