/*
 * Copies the pace in seconds per km and the lap count from PlaybackOptions into two int preference
 * keys inside one mutable-preferences edit.
 */
package cn.dravitro.route.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.intPreferencesKey
import cn.dravitro.route.PlaybackOptions

internal fun MutablePreferences.setPlaybackOptions(options: PlaybackOptions) {
    set(intPreferencesKey("pace"), options.paceSecondsPerKm)
    set(intPreferencesKey("laps"), options.laps)
}
