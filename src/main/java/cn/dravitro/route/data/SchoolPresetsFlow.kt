/*
 * Wraps a config-row flow as a cold preset-list flow: each collect subscribes upstream and decodes
 * rows through the matching collector.
 */
package cn.dravitro.route.data

import cn.dravitro.route.SchoolPreset

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SchoolPresetsFlow(
    private val upstream: Flow<ConfigEntity?>,
    private val repository: RouteRepository,
) : Flow<List<SchoolPreset>> {
    override suspend fun collect(collector: FlowCollector<List<SchoolPreset>>) {
        upstream.collect(SchoolPresetsCollector(collector, repository))
    }
}
