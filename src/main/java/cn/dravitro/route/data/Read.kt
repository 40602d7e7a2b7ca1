/*
 * Reads a user-chosen content Uri as text through RouteFiles.readBounded; a non-content scheme or
 * a null stream throws.
 */
package cn.dravitro.route.data

import android.net.Uri

/** 通过 Storage Access Framework 提供的 content Uri 读取用户选择的文件。 */
internal suspend fun RouteRepository.read(uri: Uri): String {
    require(uri.scheme == "content") { "请通过系统文件选择器选择文件" }
    return context.contentResolver.openInputStream(uri)?.use(RouteFiles::readBounded)
        ?: error("无法读取文件")
}
