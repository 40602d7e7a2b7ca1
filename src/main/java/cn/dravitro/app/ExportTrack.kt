/*
 * Reads the export id and GPX flag from Compose state at call time and hands the track export to
 * the repository.
 */
package cn.dravitro.app

import android.net.Uri
import androidx.compose.runtime.MutableState
import cn.dravitro.route.data.RouteRepository

internal suspend fun RouteRepository.exportTrack(
    exportId: MutableState<String>,
    uri: Uri,
    exportGpx: MutableState<Boolean>,
) = exportTrack(exportId.value, uri, exportGpx.value)
