/*
 * Deletes the stored route whose id the UI action carries.
 */
package cn.dravitro.app

import cn.dravitro.route.data.RouteRepository
import cn.dravitro.route.runtime.SessionController
import cn.dravitro.route.ui.screens.UiAction

/**
 * requireEditable is called before delete.
 */
internal suspend fun RouteRepository.deleteRouteAction(value: UiAction.Delete, controller: SessionController) { requireEditable(controller); delete(value.id) }
