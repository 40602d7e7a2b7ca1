/*
 * Shows a step-by-step setup guide screen. GuideUi keeps the current step index in saveable state,
 * the bottom bar's buttons move that index back and forward, and GuideUiContent draws whichever
 * step the shared state holds. Each step change scrolls the content back to the top. Exit, Done
 * and the system back gesture all leave through onClose. SwitchItem draws one card per switch,
 * showing its on or off status and an action button.
 */
package cn.dravitro.route.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import cn.dravitro.route.ui.components.ActionButton
import cn.dravitro.route.ui.components.PaperCard
import cn.dravitro.route.ui.theme.NotebookTheme
import cn.dravitro.route.ui.theme.errorInk
import cn.dravitro.route.ui.theme.ink
import cn.dravitro.route.ui.theme.muted
import cn.dravitro.route.ui.theme.paper
import cn.dravitro.route.ui.theme.teal
import cn.dravitro.route.ui.theme.yellow

/**
 * FlowRow needs this opt-in, and it wraps the buttons onto extra lines when the bar is too narrow.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun GuideUi(
    state: NotebookState,
    deviceInfo: GuideDeviceInfo = GuideDeviceInfo.current(),
    onAction: (UiAction) -> Unit,
    onClose: () -> Unit
) {
    // The state object itself, not just its value, goes to GuideUiContent, so the content and
    // these buttons share one step index that also survives configuration changes.
    val stepState = rememberSaveable { mutableIntStateOf(0) }
    var stepIndex by stepState
    // One scroll state is shared by every step, which is why the effect below resets it whenever
    // the step changes.
    val scrollState = rememberScrollState()
    // 步骤切换后重置滚动位置。
    LaunchedEffect(stepIndex) { scrollState.scrollTo(0) }
    // 系统返回等同于退出引导。
    BackHandler { onClose() }
    NotebookTheme {
        Scaffold(
            containerColor = paper,
            contentWindowInsets = WindowInsets.safeDrawing,
            bottomBar = {
                FlowRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(paper)
                        .padding(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Exit only calls onClose, like system back; GuideStore already recorded the guide.
                    ActionButton("退出", Modifier.widthIn(min = 54.dp), onClick = onClose)
                    // This button stays enabled on step 0, but the guard makes it do nothing
                    // there, so the index never drops below 0.
                    ActionButton("上一步", Modifier.widthIn(min = 72.dp)) { if (stepIndex > 0) stepIndex-- }
                    // With GuideStepCount at 2, step 0 shows Next (guideCanContinue(0) is true)
                    // and step 1 shows Done, which closes instead of incrementing, so the index
                    // stops at 1.
                    if (stepIndex >= GuideStepCount - 1) ActionButton("完成", Modifier.widthIn(min = 72.dp), primary = true) { onClose() }
                    else ActionButton("下一步", Modifier.widthIn(min = 72.dp), primary = true, enabled = guideCanContinue(stepIndex)) { stepIndex += 1 }
                }
            }
        ) { padding ->
            // The content only reads the step; the buttons above change it, and the next button is
            // gated by guideCanContinue.
            GuideUiContent(
                scroll = scrollState,
                state = state,
                onAction = onAction,
                deviceInfo = deviceInfo,
                stepState = stepState,
            )(padding)
        }
    }
}

// One step per title in GuideUiContent: the switch checklist, then the summary.
internal const val GuideStepCount = 2

// Missing items never block: every step but the last may continue, and the last one finishes.
private fun guideCanContinue(step: Int): Boolean = step in 0 until GuideStepCount - 1

@Composable
internal fun SwitchItem(name: String, enabled: Boolean, actionLabel: String, note: String? = null, onClick: () -> Unit) {
    // A teal accent marks an enabled switch and a yellow one marks a disabled switch, which
    // matches the status line below.
    PaperCard(accent = if (enabled) teal else yellow) {
        // The polite live region asks accessibility services to announce changes in this column,
        // such as the status text flipping between on and off.
        Column(modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(name, style = MaterialTheme.typography.titleMedium)
            Text(if (enabled) "✓ 已开启" else "✗ 未开启", color = if (enabled) ink else errorInk)
            // The note row is drawn only when a note is given; a null note leaves no space.
            if (note != null) Text(note, color = muted, style = MaterialTheme.typography.bodyMedium)
        }
        // The action button appears in both states at full card width, so the user can open the
        // setting whether or not it is already on.
        ActionButton(actionLabel, Modifier.fillMaxWidth(), onClick = onClick)
    }
}
