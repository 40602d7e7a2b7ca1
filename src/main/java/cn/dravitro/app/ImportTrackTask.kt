package cn.dravitro.app

import android.net.Uri

import androidx.compose.runtime.MutableState

import cn.dravitro.route.data.RouteRepository
import cn.dravitro.route.runtime.SessionController

internal suspend fun importTrackTask(
    repo: RouteRepository,
    uri: Uri,
    controller: SessionController,
    pendingGpxState: MutableState<Boolean>,
) {
    // Checked before importing, so a throwing check stops the import from running.
    requireEditable(controller)
    // The GPX flag is read at run time.
    repo.importTrack(uri, pendingGpxState.value)
}
