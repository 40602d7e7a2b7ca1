/*
 * Draws a bottom row of four equal-width tabs tied to two state holders that the caller owns: tab
 * holds the selected index and preview holds a flag. Each tab reads tab to decide whether it is
 * selected and whether to draw its mark and underline. A click writes both holders. Any other
 * composable that reads the same holders sees the new values and recomposes.
 */
package cn.dravitro.route.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import cn.dravitro.route.ui.components.inkOutline
import cn.dravitro.route.ui.theme.Paper
import cn.dravitro.route.ui.theme.Yellow

// Bottom tab bar: one selectable column per section; choosing a tab also leaves preview mode
internal class NotebookTabs(
    private val tab: MutableIntState,
    private val preview: MutableState<Boolean>
) {
    /**
     * As an operator, invoke lets an instance be called like a composable function, for example
     * NotebookTabs(tab, preview)(). It reads tab.intValue, so a change to tab recomposes this row.
     */
    @Composable
    operator fun invoke() {
        // The list position is the tab id stored in tab, so reordering these labels
        // changes which section each stored index selects.
        val items = listOf("开始", "轨迹库", "设备", "设置")
        // The background comes before navigationBarsPadding, so the paper colour also fills the
        // system navigation-bar inset, and the inner padding starts only after that inset.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Paper)
                .navigationBarsPadding()
                .inkOutline()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Clicking a tab writes its index and always clears preview, so choosing any
            // tab, even the one already selected, exits preview.
            items.forEachIndexed { index, label ->
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 56.dp)
                        .selectable(
                            selected = tab.intValue == index,
                            onClick = { tab.intValue = index; preview.value = false },
                            role = Role.Tab,
                        )
                        .padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    // Only one tab gets selected=true. For example, with tab.intValue 2 only the
                    // 设备 column gets it. If the value is outside 0..3, no tab is marked.
                    TabMark(index = index, selected = tab.intValue == index)
                    Text(
                        text = label,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // The 28×3 dp yellow bar appears only under the selected label. For example,
                    // tab.intValue 1 underlines only 轨迹库.
                    if (tab.intValue == index) {
                        Spacer(Modifier.size(width = 28.dp, height = 3.dp).background(Yellow))
                    }
                }
            }
        }
    }
}
