/*
 * Copies the pace in seconds per km and the lap count from PlaybackOptions into two int preference
 * keys inside one mutable-preferences edit.
 */
package cn.dravitro.route.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferencesKeys
import cn.dravitro.route.PlaybackOptions

internal fun MutablePreferences.setPlaybackOptions(options: PlaybackOptions) {
    set(PreferencesKeys.intKey("pace"), options.paceSecondsPerKm)
    set(PreferencesKeys.intKey("laps"), options.laps)
}
