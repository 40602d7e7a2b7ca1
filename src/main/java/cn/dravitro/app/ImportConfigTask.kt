package cn.dravitro.app

import android.net.Uri

import cn.dravitro.route.data.RouteRepository
import cn.dravitro.route.runtime.SessionController

internal suspend fun importConfigTask(repo: RouteRepository, uri: Uri, controller: SessionController) {
    // The editability check runs first, so the import is never reached if the check throws.
    requireEditable(controller); repo.importConfig(uri)
}
