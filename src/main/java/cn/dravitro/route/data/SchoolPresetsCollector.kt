/*
 * Maps each upstream config row to decoded presets and emits them downstream, one emission per
 * upstream value.
 */
package cn.dravitro.route.data

import cn.dravitro.route.SchoolPreset

import kotlinx.coroutines.flow.FlowCollector

// Decodes the stored config, or the repository's default JSON when no row exists.
class SchoolPresetsCollector(
    private val collector: FlowCollector<List<SchoolPreset>>,
    private val repository: RouteRepository,
) : FlowCollector<ConfigEntity?> {
    override suspend fun emit(value: ConfigEntity?) {
        val payload = value?.json ?: repository.defaultJson
        // Passes decode whether the fallback default JSON was used.
        val result = SchoolConfig.decode(payload, value == null)
        collector.emit(result)
    }
}
