/*
 * Records the chosen school and route in preferences and sets the confirmed flag, all within the
 * same edit.
 */
package cn.dravitro.route.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.booleanPreferencesKey

internal fun MutablePreferences.select(schoolId: String, routeId: String) {
    set(stringPreferencesKey("school"), schoolId)
    set(stringPreferencesKey("route"), routeId)
    set(booleanPreferencesKey("selection_confirmed"), true)
}
