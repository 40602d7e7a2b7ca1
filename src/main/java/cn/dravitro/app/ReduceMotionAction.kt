/*
 * Stores the reduce-motion flag from the UI action in the repository.
 */
package cn.dravitro.app

import cn.dravitro.route.data.RouteRepository
import cn.dravitro.route.ui.screens.UiAction

internal suspend fun RouteRepository.setReduceMotionAction(value: UiAction.Motion) { setReduceMotion(value.reduced) }
