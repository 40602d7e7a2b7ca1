/*
 * Renders one page of a two-step setup guide in a scrolling ruled-paper column, picking the page
 * from the step index in the shared MutableIntState. Step 0 shows a checklist of readiness
 * switches, each sending a UiAction through onAction. Step 1 shows a readiness summary and
 * background-run advice that depends on the device. An error in NotebookState appears as a coral
 * card above either page. This class reads the step but never changes it, so whoever owns
 * stepState moves between pages.
 */
package cn.dravitro.route.ui.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.dravitro.route.ui.components.ActionButton
import cn.dravitro.route.ui.components.PaperCard
import cn.dravitro.route.ui.components.ruledPaper
import cn.dravitro.route.ui.theme.coral
import cn.dravitro.route.ui.theme.muted
import cn.dravitro.route.ui.theme.teal

/**
 * Holds everything the guide needs, so the composable invoke only takes the scaffold padding.
 */
internal class GuideUiContent(
    private val scroll: ScrollState, private val state: NotebookState,
    private val onAction: (UiAction) -> Unit, private val deviceInfo: GuideDeviceInfo,
    private val stepState: MutableIntState,
) {
    /**
     * The outer padding is applied before ruledPaper and verticalScroll, so the paper and scroll
     * area sit inside the scaffold insets, while the inner 20dp padding scrolls with the content.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) = Column(
        Modifier
            .fillMaxSize()
            .padding(padding)
            .ruledPaper()
            .verticalScroll(scroll)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Reading intValue during composition recomposes the page when the step changes. The title
        // list below has two entries, so step must be 0 or 1.
        val step = stepState.intValue
        // The count shown is one-based: step 0 displays as 1.
        Text(
            "使用引导 · ${step + 1} / $GuideStepCount",
            style = MaterialTheme.typography.labelLarge
        )
        Text(
            listOf("需要打开的开关", "确认与完成")[step],
            style = MaterialTheme.typography.headlineMedium
        )
        state.error?.let { error ->
            PaperCard(accent = coral) {
                with(ErrorCardContent(error, onAction)) { invoke() }
            }
        }
        if (step == 0) {
            Text("按清单逐项打开即可，全部开启后路线回放与真实录制就绪。")
            // This switch shows as on only when precise location and notifications are both
            // granted. remember(onAction) keeps the same click lambda across recompositions until
            // onAction changes.
            SwitchItem(
                "精确位置与通知权限",
                state.readiness.preciseLocationGranted && state.readiness.notificationsGranted,
                "请求位置与通知权限",
                onClick = remember(onAction) { { onAction(UiAction.Permissions) } }
            )
            SwitchItem(
                "系统定位", state.readiness.systemLocationEnabled, "打开系统定位设置",
                onClick = remember(onAction) { { onAction(UiAction.LocationSettings) } }
            )
            // The note and callback are passed by position, so they must follow SwitchItem's
            // parameter order.
            SwitchItem(
                "开发者选项中选择本应用为模拟位置应用", state.readiness.mockAppSelected, "打开开发者选项",
                "仅路线回放需要，真实录制不用",
                remember(onAction) { { onAction(UiAction.MockSettings) } }
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                ActionButton(
                    "打开应用权限设置",
                    Modifier.weight(1f),
                    onClick = remember(onAction) { { onAction(UiAction.AppSettings) } }
                )
                ActionButton(
                    "重新检查",
                    Modifier.weight(1f),
                    onClick = remember(onAction) { { onAction(UiAction.RefreshReadiness) } }
                )
            }
            Text(
                "权限始终由系统和你决定；模拟位置能否被第三方应用接受需实际设备验证。",
                color = muted
            )
        } else {
            PaperCard(accent = teal) {
                ReadinessSummaryContent(state, onAction)
            }
            Text("缺项也可以完成；日常开始时会再检查。以后可到设置 → 使用帮助 → 重新查看引导。", color = muted)
            // xiaomiFamily picks advice with that vendor's setting names; every other device gets
            // the generic wording.
            Text(
                if (deviceInfo.xiaomiFamily)
                    "小米 / 红米 / POCO：若锁屏后会话被系统中断，可在设置搜索“自启动”“应用省电”按需调整本应用。"
                else
                    "若锁屏后会话被系统中断，可在系统设置搜索“电池优化”“后台运行”按需调整本应用。",
                color = muted
            )
        }
    }
}
