/*
 * Writes the track found by id to a user-chosen content Uri as GPX or JSON. Mode "wt" truncates
 * the target before the UTF-8 bytes go in.
 */
package cn.dravitro.route.data

import android.net.Uri

/** 通过 Storage Access Framework 提供的 content Uri 导出。 */
internal suspend fun RouteRepository.exportTrack(uri: Uri, id: String, gpx: Boolean) {
    require(uri.scheme == "content") { "请通过系统文件选择器选择导出目标" }
    val document = document(id)
    val text = if (gpx) RouteFiles.encodeGpx(document) else RouteFiles.encodeJson(document)
    context.contentResolver.openOutputStream(uri, "wt")?.use { it.write(text.toByteArray(Charsets.UTF_8)) }
        ?: error("无法写入文件")
}
