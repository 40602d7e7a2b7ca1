/*
 * Renames the stored route with the id and new name that the UI action carries.
 */
package cn.dravitro.app

import cn.dravitro.route.data.RouteRepository
import cn.dravitro.route.runtime.SessionController
import cn.dravitro.route.ui.screens.UiAction

/**
 * The editability check comes before the rename.
 */
internal suspend fun RouteRepository.renameRouteAction(value: UiAction.Rename, controller: SessionController) { requireEditable(controller); rename(value.id, value.name) }
