/*
 * Writes the given reduce_motion flag into mutable preferences, shaped as a suspend transform that
 * DataStore's edit accepts.
 */
package cn.dravitro.route.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey

internal class ReduceMotionEdit(
    private val value: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[booleanPreferencesKey("reduce_motion")] = value
    }
}
