package cn.dravitro.app

import androidx.compose.runtime.State
import cn.dravitro.route.PlaybackOptions
import cn.dravitro.route.data.RoutePreferences
import cn.dravitro.route.data.RouteRepository
import cn.dravitro.route.runtime.SessionController
import cn.dravitro.route.ui.screens.UiAction

/** 选中路线后，若其预设存在且不闭合，则按偏好配速改为单圈回放。 */
internal suspend fun RouteRepository.selectRouteAction(value: UiAction.Select, controller: SessionController, options: State<RoutePreferences>) { requireEditable(controller); select(value.school, value.route); if (preset(value.route)?.closed == false) setPlaybackOptions(PlaybackOptions(options.value.paceSecondsPerKm, 1)) }
