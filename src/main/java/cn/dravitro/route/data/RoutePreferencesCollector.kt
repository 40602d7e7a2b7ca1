/*
 * Converts each preferences snapshot into a RoutePreferences value and emits it, so every
 * DataStore change yields one complete object.
 */
package cn.dravitro.route.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import kotlinx.coroutines.flow.FlowCollector

// Reads stored route preferences, using defaults for missing keys.
class RoutePreferencesCollector(
    private val collector: FlowCollector<RoutePreferences>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Arguments are positional, so their order must match the RoutePreferences constructor;
        // for example, an empty snapshot yields school ecupl, route ecupl-songjiang-abcd, pace
        // 480, laps 1 and every flag false.
        val preferences = RoutePreferences(
            value[stringPreferencesKey("school")] ?: "ecupl",
            value[stringPreferencesKey("route")] ?: "ecupl-songjiang-abcd",
            value[intPreferencesKey("pace")] ?: 480,
            value[intPreferencesKey("laps")] ?: 1,
            value[booleanPreferencesKey("selection_confirmed")] ?: false,
            value[booleanPreferencesKey("reduce_motion")] ?: false,
            value[booleanPreferencesKey("paced_mode")] ?: false,
        )
        collector.emit(preferences)
    }
}
