/*
 * Encodes the validated track as JSON and stores it under a fresh random UUID, which is returned.
 */
package cn.dravitro.route.data

import java.util.UUID

internal suspend fun RouteRepository.save(document: TrackDocument): String {
    val encoded = RouteFiles.encodeJson(document.validated())
    val id = UUID.randomUUID().toString()
    dao.putTrack(
        TrackEntity(id, document.name, document.createdAtMillis, encoded, document.previewOnly),
    )
    return id
}
