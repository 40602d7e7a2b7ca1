/*
 * Adapts a raw preferences flow into a RoutePreferences flow, mapping each snapshot on collection
 * through the matching collector.
 */
package cn.dravitro.route.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RoutePreferencesFlow(
    private val upstream: Flow<Preferences>,
) : Flow<RoutePreferences> {
    override suspend fun collect(collector: FlowCollector<RoutePreferences>) {
        upstream.collect(RoutePreferencesCollector(collector))
    }
}
