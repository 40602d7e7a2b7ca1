/*
 * Stores whether paced mode is on; it needs mutable preferences, such as those inside a DataStore
 * edit block.
 */
package cn.dravitro.route.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey

internal fun MutablePreferences.setPacedMode(value: Boolean) {
    set(booleanPreferencesKey("paced_mode"), value)
}
