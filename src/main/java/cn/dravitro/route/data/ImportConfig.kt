/*
 * Saves the imported config text verbatim as a ConfigEntity; the decoded result is thrown away.
 */
package cn.dravitro.route.data

internal suspend fun RouteRepository.importConfig(text: String) {
    // Decoding first rejects an invalid config before it is stored.
    SchoolConfig.decode(text)
    dao.putConfig(ConfigEntity(json = text))
}
