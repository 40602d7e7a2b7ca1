/*
 * Imports a configuration from the given Uri, once the session controller has passed the
 * editability check.
 */
package cn.dravitro.app

import android.net.Uri
import cn.dravitro.route.data.RouteRepository
import cn.dravitro.route.runtime.SessionController

internal suspend fun RouteRepository.importConfig(controller: SessionController, uri: Uri) {
    requireEditable(controller)
    importConfig(uri)
}
