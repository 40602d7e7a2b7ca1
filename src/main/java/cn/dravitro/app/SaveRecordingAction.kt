/*
 * Saves the current recording under the name given in the UI action.
 */
package cn.dravitro.app

import cn.dravitro.route.runtime.SessionController
import cn.dravitro.route.ui.screens.UiAction

internal suspend fun SessionController.saveRecordingAction(value: UiAction.Save) { saveRecording(value.name) }
