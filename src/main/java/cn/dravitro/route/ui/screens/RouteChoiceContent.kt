/*
 * Offers two route choices side by side, each with weight 1f and 8 dp between them. Both are
 * disabled while the state is locked. The first selects the school's default route, and the second
 * only moves the shared tab index to 1.
 */
package cn.dravitro.route.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.dravitro.route.SchoolPreset
import cn.dravitro.route.ui.components.ActionButton

internal class RouteChoiceContent(
    private val state: NotebookState,
    private val onAction: (UiAction) -> Unit,
    private val tabState: MutableIntState,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text(
            "这次，用哪条路线？",
            style = MaterialTheme.typography.titleMedium,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Needs both a school and its defaultRouteId. A school whose route id is null leaves
            // the button disabled.
            val defaultEnabled = !state.locked && state.school?.defaultRouteId != null
            ActionButton("使用默认路线", Modifier.weight(1f), defaultEnabled, true) {
                // The handler checks the school and the route id again rather than relying on the
                // enabled flag, so a null at click time sends nothing. Otherwise it sends Select
                // with both ids.
                val school: SchoolPreset? = state.school
                if (school != null) {
                    val routeId = school.defaultRouteId
                    if (routeId != null) {
                        onAction(UiAction.Select(school.id, routeId))
                    }
                }
            }
            val otherEnabled = !state.locked
            // Only changes the tab index; no UiAction is sent.
            ActionButton("选择其他路线", Modifier.weight(1f), otherEnabled) { tabState.intValue = 1 }
        }
    }
}
