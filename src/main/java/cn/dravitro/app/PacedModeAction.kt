/*
 * Turns paced mode on or off according to the UI action's flag.
 */
package cn.dravitro.app

import cn.dravitro.route.data.RouteRepository
import cn.dravitro.route.runtime.SessionController
import cn.dravitro.route.ui.screens.UiAction

/**
 * Unlike the reduce-motion setting, this change first passes through requireEditable.
 */
internal suspend fun RouteRepository.setPacedModeAction(value: UiAction.PacedMode, controller: SessionController) { requireEditable(controller); setPacedMode(value.paced) }
