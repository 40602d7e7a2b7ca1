/*
 * Takes the pace and lap count from the UI action and applies them as the new playback options.
 */
package cn.dravitro.app

import cn.dravitro.route.PlaybackOptions
import cn.dravitro.route.data.RouteRepository
import cn.dravitro.route.runtime.SessionController
import cn.dravitro.route.ui.screens.UiAction

/**
 * requireEditable runs first, so the options are set only after that check returns.
 */
internal suspend fun RouteRepository.setPlaybackAction(value: UiAction.Options, controller: SessionController) { requireEditable(controller); setPlaybackOptions(PlaybackOptions(value.pace, value.laps)) }
