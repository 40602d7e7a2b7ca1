/*
 * Shows the empty-state prompt and a button that starts a real recording. The button is enabled
 * only when the state is unlocked, the session has no draft and its phase is not
 * RECOVERY_REQUIRED. A click sends UiAction.Record and then sets the shared tab index to 0.
 */
package cn.dravitro.route.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

import cn.dravitro.route.runtime.SessionPhase
import cn.dravitro.route.ui.components.ActionButton

internal class RecordTrackContent(
    private val state: NotebookState,
    private val onAction: (UiAction) -> Unit,
    private val tabState: MutableIntState,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text(
            "第一条路线，等你来记录。",
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            "真实录制保留原始时间；也可以导入 JSON 或 GPX。",
            style = MaterialTheme.typography.bodyMedium,
        )
        val enabled = !state.locked && state.session.draft == null && state.session.phase != SessionPhase.RECOVERY_REQUIRED
        // The modifier and primary flag keep ActionButton's defaults. The enabled flag computed
        // above is passed through.
        ActionButton("录制真实轨迹", enabled = enabled) {
            onAction(UiAction.Record)
            // This runs after the action is sent, so one click produces the record request and
            // then the tab switch.
            tabState.intValue = 0
        }
    }
}
