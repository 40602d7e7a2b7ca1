/*
 * Records the chosen school and route in preferences and sets the confirmed flag, all within the
 * same edit.
 */
package cn.dravitro.route.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferencesKeys

internal fun MutablePreferences.select(schoolId: String, routeId: String) {
    set(PreferencesKeys.stringKey("school"), schoolId)
    set(PreferencesKeys.stringKey("route"), routeId)
    set(PreferencesKeys.booleanKey("selection_confirmed"), true)
}
