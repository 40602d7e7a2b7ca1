package cn.dravitro.route.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import cn.dravitro.route.Geometry
import cn.dravitro.route.RouteValidation
import cn.dravitro.route.runtime.SessionPhase
import cn.dravitro.route.ui.components.ActionButton
import cn.dravitro.route.ui.components.LabelTag
import cn.dravitro.route.ui.components.PaperCard
import cn.dravitro.route.ui.theme.coral
import cn.dravitro.route.ui.theme.errorInk
import cn.dravitro.route.ui.theme.muted
import cn.dravitro.route.ui.theme.yellow
import java.util.Locale

// The runtime card shows the session status, the latest recorded sample,
// the current position and the action buttons.
@Composable
private fun RuntimeCard(state: NotebookState, onAction: (UiAction) -> Unit, gap: () -> Unit) {
    val s = state.session
    val recording = s.phase == SessionPhase.RECORDING || s.phase == SessionPhase.PAUSED_RECORDING
    val paused = s.phase == SessionPhase.PAUSED_PLAYBACK || s.phase == SessionPhase.PAUSED_RECORDING
    PaperCard(accent = if (s.phase == SessionPhase.RECOVERY_REQUIRED) coral else yellow) {
        LabelTag(if (s.preparing) "正在准备" else when {
            s.phase == SessionPhase.RECOVERY_REQUIRED -> "需要恢复清理"
            paused -> "会话已暂停"
            recording -> "真实轨迹录制中"
            else -> "回放进行中"
        })
        // A polite live region lets screen readers announce message changes.
        Text(if (s.preparing) "正在加载路线，请稍候。" else s.message, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }, style = MaterialTheme.typography.titleMedium)
        if (recording) {
            val sample = s.lastRecorded
            if (sample == null) Text("等待第一个真实定位样本…", style = MaterialTheme.typography.bodyMedium)
            else {
                Text("当前位置", style = MaterialTheme.typography.titleMedium)
                // Locale.ROOT keeps a dot as the decimal separator whatever the device locale.
                Text("纬度 ${"%.6f".format(Locale.ROOT, sample.point.latitude)} · 经度 ${"%.6f".format(Locale.ROOT, sample.point.longitude)}", style = MaterialTheme.typography.headlineSmall)
                sample.accuracyMeters?.let { Text("精度 ±${"%.0f".format(Locale.ROOT, it)} m", style = MaterialTheme.typography.bodyMedium) }
                sample.speedMetersPerSecond?.let { Text("速度 ${"%.1f".format(Locale.ROOT, it)} m/s", style = MaterialTheme.typography.bodyMedium) }
            }
            Text("已接受 ${s.sampleCount} 个真实定位样本", style = MaterialTheme.typography.bodyMedium, color = muted)
        }
        s.position?.let { position ->
            Text(distanceLabel(position.distanceMeters), style = MaterialTheme.typography.headlineLarge)
            // Whole minutes are not wrapped at 60: 3,725,000 ms shows as 62 分 5 秒.
            Text(
                text = "${position.elapsedMillis / 60_000} 分 ${(position.elapsedMillis / 1000) % 60} 秒  ·  第 ${position.lap} 圈",
                style = MaterialTheme.typography.bodyLarge
            )
            Text(nextPointLabel(state), style = MaterialTheme.typography.bodyMedium)
        }
        if (s.preparing || s.active) {
            // While a gap blocks the session, this button confirms the gap instead of resuming or
            // pausing.
            if (!s.preparing) ActionButton(if (s.blockedGapIndex != null) "确认缺口后继续" else if (paused) "继续" else "暂停", Modifier.fillMaxWidth(), onClick = { if (s.blockedGapIndex != null) gap() else onAction(if (paused) UiAction.Resume else UiAction.Pause) })
            ActionButton("停止并清理", Modifier.fillMaxWidth().testTag("stop"), primary = true, onClick = { onAction(UiAction.Stop) })
        }
        if (s.phase == SessionPhase.RECOVERY_REQUIRED) {
            s.cleanupFailures.forEach { Text(it, color = errorInk, style = MaterialTheme.typography.bodyMedium) }
            ActionButton("重试恢复清理", Modifier.fillMaxWidth(), primary = true, onClick = { onAction(UiAction.Recover) })
        }
    }
    if (!recording && !s.preparing) RouteSheet(state, preview = false, live = true)
}

// Walks the route legs from the start and names the first point not yet reached.
private fun nextPointLabel(state: NotebookState): String {
    val route = state.preset ?: return "下一点：按原始采样时间继续"
    val position = state.session.position ?: return "等待当前位置"
    // The loop dereferences coordinates with !!, so it only runs for a route that passed
    // validation.
    if (!RouteValidation.validate(route).isValid) return "路线尚未就绪"
    // A closed route repeats its first point so the leg back to the start is measured too.
    val points = route.points + if (route.closed) listOf(route.points.first()) else emptyList()
    val total = Geometry.lengthMeters(route)
    // Distance wraps per lap: with a 400 m route, 1000 m gives 200 m into lap 3. A finished
    // session is pinned to the full length, so no leg satisfies the check below and "arrived" is
    // returned.
    val traveled = if (position.finished) total else position.distanceMeters % total
    var cumulative = 0.0
    for (index in 0 until points.lastIndex) {
        cumulative += Geometry.distanceMeters(points[index].coordinate!!, points[index + 1].coordinate!!)
        // The comparison is strict, so standing exactly on a point names the point after it.
        if (traveled < cumulative) return "下一点：${points[index + 1].id}"
    }
    return "已到达终点"
}
