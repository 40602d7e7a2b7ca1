/*
 * Persists one private-preferences flag marking the automatic guide as claimed. claimAutomatic
 * returns true only to the call that writes the flag. The preferences-backed write uses commit, so
 * a failed save surfaces as GuideStorageException.
 */
package cn.dravitro.route.onboarding

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class GuideStore(
    private val read: () -> Boolean,
    private val write: () -> Boolean,
) {
    constructor(context: Context) : this(
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE),
    )

    private constructor(preferences: SharedPreferences) : this(
        read = { preferences.getBoolean(KEY, false) },
        write = { preferences.edit().putBoolean(KEY, true).commit() },
    )

    suspend fun claimAutomatic(mayClaim: () -> Boolean = { true }): Boolean =
        withContext(Dispatchers.IO) {
            claims.withLock {
                // mayClaim runs after the flag check and inside the lock, so its answer is current
                // at write time.
                if (read() || !mayClaim()) return@withLock false
                if (!write()) throw GuideStorageException()
                true
            }
        }

    companion object {
        private const val FILE = "first_use_guide"
        private const val KEY = "automatic_claimed"
        /**
         * Held in the companion object, so claims are serialized across every GuideStore instance
         * in the process.
         */
        private val claims = Mutex()
    }
}
