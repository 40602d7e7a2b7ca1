package cn.dravitro.route.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import cn.dravitro.route.runtime.SessionPhase
import cn.dravitro.route.ui.components.ActionButton
import cn.dravitro.route.ui.components.PaperCard
import cn.dravitro.route.ui.components.SectionHeading
import cn.dravitro.route.ui.theme.coral
import cn.dravitro.route.ui.theme.ink
import cn.dravitro.route.ui.theme.muted
import cn.dravitro.route.ui.theme.teal
import cn.dravitro.route.ui.theme.yellow
import cn.dravitro.route.update.updateSessionSafe

// Draws the settings sections: account, help, updates, system permissions,
// mock location, recovery, the maintainer configuration and the reduce-motion switch.
@Composable
private fun SettingsScreen(
    state: NotebookState,
    onAction: (UiAction) -> Unit,
    onUpdateAction: (UpdateAction) -> Unit,
) {
    SectionHeading(
        number = "04",
        title = "使用小设置",
        description = "权限、配置与恢复，都在这里。",
    )
    PaperCard(color = teal) {
        Text("我的账号", style = MaterialTheme.typography.titleLarge)
        Text(
            "独立邮箱验证码登录；不登录也能使用当前本地免费内测功能。",
            style = MaterialTheme.typography.bodyMedium,
        )
        // The account screen opens only when nothing is running and the session passes
        // updateSessionSafe. Both conditions must hold.
        ActionButton(
            text = "打开我的账号",
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.busy && updateSessionSafe(state.session),
            onClick = { onAction(UiAction.ShowAccount) },
        )
        // This hint depends only on session safety. When the session is safe but busy, the button
        // above is disabled with no hint shown.
        if (!updateSessionSafe(state.session)) {
            Text("请先结束会话、保存草稿并完成清理，再管理账号。", color = muted)
        }
    }
    PaperCard(color = yellow) {
        Text("使用帮助", style = MaterialTheme.typography.titleLarge)
        Text(
            "查看路线、权限与手机设置说明。不会重置路线、权限或个人资料。",
            style = MaterialTheme.typography.bodyMedium,
        )
        ActionButton(
            text = "重新查看引导",
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.busy && updateSessionSafe(state.session),
            onClick = { onAction(UiAction.ShowGuide) },
        )
        if (!updateSessionSafe(state.session)) {
            Text("请先结束会话、保存草稿并完成清理，再查看引导。", color = muted)
        }
    }
    // Update actions go through their own callback, separate from onAction.
    UpdateSettingsCard(state.updateUi, onUpdateAction)
    PaperCard(color = teal) {
        Text("系统权限", style = MaterialTheme.typography.titleLarge)
        Text(
            "精确位置：${if (state.readiness.preciseLocationGranted) "已允许" else "未允许"}\n" +
                "通知：${if (state.readiness.notificationsGranted) "已允许" else "未允许"}\n" +
                "系统定位：${if (state.readiness.systemLocationEnabled) "已开启" else "未开启"}",
        )
        // The three permission and settings buttons have no enabled condition. They stay usable in
        // every session phase.
        ActionButton(
            text = "请求位置与通知权限",
            modifier = Modifier.fillMaxWidth(),
            onClick = { onAction(UiAction.Permissions) },
        )
        ActionButton(
            text = "打开应用权限设置",
            modifier = Modifier.fillMaxWidth(),
            onClick = { onAction(UiAction.AppSettings) },
        )
        ActionButton(
            text = "打开系统定位设置",
            modifier = Modifier.fillMaxWidth(),
            onClick = { onAction(UiAction.LocationSettings) },
        )
    }
    PaperCard(color = yellow) {
        Text("模拟位置", style = MaterialTheme.typography.titleLarge)
        Text(
            if (state.readiness.mockAppSelected) "本应用已被选为模拟位置应用。"
            else "尚未选中本应用。请在系统开发者选项 → 选择模拟位置信息应用中手动选择“轨迹助手”。",
        )
        ActionButton(
            text = "打开开发者选项",
            modifier = Modifier.fillMaxWidth(),
            onClick = { onAction(UiAction.MockSettings) },
        )
        Text(
            "不会自动修改系统开关；其他应用是否接受模拟位置需自行验证。",
            color = muted,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    PaperCard(color = coral) {
        Text("恢复与诊断", style = MaterialTheme.typography.titleLarge)
        // The session message is shown only in RECOVERY_REQUIRED. In every other phase a fixed
        // note replaces it, so a stale message never appears.
        Text(
            if (state.session.phase == SessionPhase.RECOVERY_REQUIRED) state.session.message
            else "当前没有待恢复的清理。系统强制结束应用后，无法保证立即清理；下次启动会检查恢复标记。",
            style = MaterialTheme.typography.bodyMedium,
        )
        // Recovery is gated on the lock rather than on busy, so it stays clickable while busy as
        // long as the state is not locked.
        ActionButton(
            text = "恢复上次会话清理",
            modifier = Modifier.fillMaxWidth(),
            enabled = state.session.phase == SessionPhase.RECOVERY_REQUIRED && !state.locked,
            onClick = { onAction(UiAction.Recover) },
        )
        // Diagnostics export is disabled while busy and otherwise always available.
        ActionButton(
            text = "导出诊断信息",
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.busy,
            onClick = { onAction(UiAction.Diagnostics) },
        )
        Text(
            "诊断包含版本、会话状态、权限布尔值和清理失败条数，不包含轨迹坐标或账号。",
            color = muted,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    PaperCard(color = yellow) {
        Text("维护者配置", style = MaterialTheme.typography.titleLarge)
        Text(
            "仅导入维护者提供的版本 1 WGS84 学校配置 JSON。文件通过完整校验后才替换预设；无效文件不会覆盖现有数据。",
            style = MaterialTheme.typography.bodyMedium,
        )
        // Import is blocked only while locked. Being busy does not disable it.
        ActionButton(
            text = "导入维护者配置",
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.locked,
            onClick = { onAction(UiAction.ImportConfig) },
        )
    }
    // A minimum height of 48 dp keeps the row at the usual touch-target size even when its text is
    // short.
    Row(Modifier.fillMaxWidth().heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Column(Modifier.weight(1f)) { Text("减少动态效果", style = MaterialTheme.typography.titleMedium); Text("关闭路线预览动画", color = muted, style = MaterialTheme.typography.bodyMedium) }
        // The visible label sits in a sibling Column, so the switch carries its own description
        // for screen readers. The switch is disabled while busy.
        Switch(
            checked = state.preferences.reduceMotion,
            onCheckedChange = { onAction(UiAction.Motion(it)) },
            enabled = !state.busy,
            modifier = Modifier.semantics(mergeDescendants = false) { contentDescription = "减少动态效果" },
            colors = SwitchDefaults.colors(checkedThumbColor = ink, checkedTrackColor = teal, uncheckedThumbColor = ink, uncheckedTrackColor = Color(0xFFE5E3D8), uncheckedBorderColor = ink),
        )
    }
}
