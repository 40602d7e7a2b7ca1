/*
 * Declares one process-wide preferences DataStore, stored under the route_preferences file name
 * and reachable from any Context.
 */
package cn.dravitro.route.data

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

internal val Context.routePreferences: DataStore<Preferences> by preferencesDataStore(name = "route_preferences")
