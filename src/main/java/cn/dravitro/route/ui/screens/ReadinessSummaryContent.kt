/*
 * Shows a readiness summary in a column: either a completion note or a count and list of missing
 * items, then a full-width re-check button.
 */
package cn.dravitro.route.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cn.dravitro.route.ui.components.ActionButton

@Composable
internal fun ColumnScope.ReadinessSummaryContent(state: NotebookState, onAction: (UiAction) -> Unit) {
    // An empty missing list shows only this note, with no count heading.
    if (state.missing.isEmpty()) Text("当前可检测项目已全部开启；模拟位置能否被第三方应用接受仍需实际设备验证。")
    else {
        Text("仍缺 ${state.missing.size} 项", style = MaterialTheme.typography.titleMedium)
        // Each entry gets its own hollow-circle line; two entries give a "仍缺 2 项" heading plus two
        // lines.
        state.missing.forEach { Text("○ $it") }
    }
    // Shown in both branches; it only sends RefreshReadiness through onAction.
    ActionButton("重新检查", Modifier.fillMaxWidth(), onClick = { onAction(UiAction.RefreshReadiness) })
}
