package cn.dravitro.app

import android.net.Uri

import androidx.compose.runtime.MutableState

import cn.dravitro.route.data.RouteRepository

internal suspend fun exportTrackTask(
    repo: RouteRepository,
    uri: Uri,
    exportIdState: MutableState<String>,
    exportGpxState: MutableState<Boolean>,
) {
    // Both state values are read when the task runs, not when the export was requested.
    repo.exportTrack(exportIdState.value, uri, exportGpxState.value)
}
