/*
 * Imports a track from the given Uri after the session editability check. The pending GPX flag is
 * read from Compose state when the call is made.
 */
package cn.dravitro.app

import android.net.Uri
import androidx.compose.runtime.MutableState
import cn.dravitro.route.data.RouteRepository
import cn.dravitro.route.runtime.SessionController

internal suspend fun RouteRepository.importTrack(
    controller: SessionController,
    uri: Uri,
    pendingGpx: MutableState<Boolean>,
) {
    requireEditable(controller)
    importTrack(uri, pendingGpx.value)
}
