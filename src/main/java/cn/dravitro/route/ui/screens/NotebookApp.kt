/*
 * Jetpack Compose screens for a route notebook: a route card, a runtime session card, a
 * helper-device pairing screen and a settings screen. Each composable reads a `NotebookState` (or
 * `HelperUiState`) and never changes it. User input leaves as `UiAction` or `UpdateAction` values
 * through callbacks, and the new state comes back on recomposition. `RuntimeCard` embeds
 * `RouteSheet` in live mode, so the session position drives the animated route marker. The private
 * helpers `routeDistance`, `distanceLabel` and `nextPointLabel` turn state into display text.
 */
@file:JvmMultifileClass
@file:JvmName("NotebookAppKt")

package cn.dravitro.route.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import cn.dravitro.route.GeoPoint
import cn.dravitro.route.Geometry
import cn.dravitro.route.PlaybackOptions
import cn.dravitro.route.RecordedTimeline
import cn.dravitro.route.RouteTimeline
import cn.dravitro.route.RouteValidation
import cn.dravitro.route.data.RouteAvailability
import cn.dravitro.route.runtime.SessionPhase
import cn.dravitro.route.ui.components.ActionButton
import cn.dravitro.route.ui.components.LabelTag
import cn.dravitro.route.ui.components.PaperCard
import cn.dravitro.route.ui.components.RouteCanvas
import cn.dravitro.route.ui.components.SectionHeading
import cn.dravitro.route.ui.theme.Ink
import cn.dravitro.route.ui.theme.Muted
import cn.dravitro.route.ui.theme.coral
import cn.dravitro.route.ui.theme.errorInk
import cn.dravitro.route.ui.theme.ink
import cn.dravitro.route.ui.theme.muted
import cn.dravitro.route.ui.theme.teal
import cn.dravitro.route.ui.theme.yellow
import cn.dravitro.route.update.updateSessionSafe
import java.util.Locale
import kotlinx.coroutines.delay

// Route card: empty state, route canvas, distance/summary rows and the playback animation.
@Composable
internal fun RouteSheet(state: NotebookState, preview: Boolean, live: Boolean = false) {
    val preset = state.preset
    // With neither a preset nor a loaded document, only the empty-state card is drawn. The early
    // return comes before any `remember` or effect, so that state is created fresh once a route
    // appears.
    if (preset == null && state.document == null) {
        PaperCard(accent = yellow) {
            Text("还没有可显示的路线", style = MaterialTheme.typography.titleMedium)
            Text(state.selected.reason, style = MaterialTheme.typography.bodyMedium)
        }
        return
    }
    // A preset counts as schematic when any point lacks a coordinate. Without a preset the safe
    // call yields null, and `null == true` is false.
    val schematic = preset?.points?.any { it.coordinate == null } == true
    // A preset becomes one segment made of its non-null coordinates; missing points are dropped. A
    // document keeps its own segment split, and a missing document gives an empty list.
    val segments = if (preset != null) {
        listOf(preset.points.mapNotNull { it.coordinate })
    } else {
        state.document?.segments?.map { segment -> segment.map { it.point } }.orEmpty()
    }
    // Preview progress along the route, from 0 up to but not including 1.
    var fraction by remember { mutableFloatStateOf(0f) }
    // Restarts whenever preview, reduce-motion or the route id changes, resetting progress to 0
    // first. The loop runs until the effect is cancelled by a key change or by leaving
    // composition.
    LaunchedEffect(preview, state.preferences.reduceMotion, state.preferences.routeId) {
        fraction = 0f
        if (preview && preset != null && !state.preferences.reduceMotion) {
            delay(40)
            while (true) {
                // Each 40 ms tick adds 0.004 and wraps at 1, so one preview cycle is 250 ticks,
                // about 10 seconds.
                fraction = (fraction + 0.004f) % 1f
                delay(40)
            }
        }
    }
    // The marker passed to the canvas and the elapsed time it stands for. A null elapsed value
    // means nothing has been shown yet, so the next target snaps instead of animating.
    var displayPoint by remember { mutableStateOf<GeoPoint?>(null) }
    var displayElapsed by remember { mutableStateOf<Long?>(null) }

    // Rebuilt when the preset, pace or lap count changes, and only for a preset that passes
    // validation. Open routes are always timed as a single lap.
    val visualPreset = remember(preset, state.preferences.paceSecondsPerKm, state.preferences.laps) {
        preset?.takeIf { RouteValidation.validate(it).isValid }
            ?.let { RouteTimeline(it, PlaybackOptions(paceSecondsPerKm = state.preferences.paceSecondsPerKm, laps = if (it.closed) state.preferences.laps else 1)) }
    }
    // Recorded timelines are built only for documents that are not preview-only. The track is
    // wrapped once to find its gaps, then again with the set of gap indices.
    val visualRecorded = remember(state.document) {
        state.document?.takeIf { !it.previewOnly }?.timedTrack()?.let { track ->
            val gaps = RecordedTimeline(track).gaps.map { it.index }.toSet()
            RecordedTimeline(track, gaps)
        }
    }
    // A target exists only in live mode, which `RuntimeCard` requests. A preview sheet never moves
    // its marker.
    val target = if (live) state.session.position else null
    val phase = state.session.phase
    // Interpolates the displayed position towards the new target over one second while playing.
    LaunchedEffect(target, phase, state.preferences.reduceMotion) {
        val fromElapsed = displayElapsed
        // Snapping covers the first position, a cleared target, reduced motion and any phase other
        // than playing, so paused or recording sessions jump straight to the latest fix.
        if (fromElapsed == null || target == null || state.preferences.reduceMotion || state.session.phase != SessionPhase.PLAYING) {
            displayPoint = target?.point
            displayElapsed = target?.elapsedMillis
        } else {
            // If a new target arrives mid-animation, the effect restarts from the last
            // `displayElapsed`, so the marker continues from where it was drawn.
            val progress = Animatable(0f)
            progress.animateTo(1f, tween(durationMillis = 1_000, easing = LinearEasing)) {
                // Elapsed time is interpolated linearly. For example, from 10 000 ms towards a
                // target at 12 000 ms, an animation value of 0.5 gives 11 000 ms.
                val elapsed = fromElapsed + ((target.elapsedMillis - fromElapsed) * value).toLong()
                // The point is taken from the preset timeline first, then from the recorded
                // timeline, and falls back to the target's own point when neither yields a
                // position.
                val point = visualPreset?.positionAt(elapsed)?.point
                    ?: visualRecorded?.positionAt(elapsed)?.position?.point
                    ?: target.point
                displayPoint = point
                displayElapsed = elapsed
            }
        }
    }

    PaperCard(Modifier.fillMaxWidth(), accent = teal) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // Schematic wins over availability, so a route without coordinates never shows the
            // preview-only tag.
            LabelTag(
                text = if (schematic) "坐标待配置" else when {
                    state.selected.availability == RouteAvailability.PREVIEW_ONLY -> "仅可预览"
                    else -> "路线记录"
                },
                color = if (schematic) yellow else teal,
            )
            Text("—  ROUTE  —", color = muted, style = MaterialTheme.typography.labelSmall)
        }
        // Schematic titles drop their trailing marker suffix, since the tag and subtitle already
        // say the route is unconfigured.
        Text(if (schematic) state.title.removeSuffix("（待配置）") else state.title, style = MaterialTheme.typography.titleLarge)
        Text(
            if (schematic) "路线示意 · 非真实地图" else "WGS84 路线几何 · 非道路导航",
            color = muted, style = MaterialTheme.typography.bodyMedium,
        )
        // The preview fraction is passed only for previewed presets. Null tells the canvas not to
        // draw preview progress.
        RouteCanvas(
            segments = segments,
            closed = preset?.closed == true,
            schematic = schematic,
            marker = displayPoint,
            previewFraction = if (preview && preset != null) fraction else null,
        )
        HorizontalDivider(color = ink.copy(alpha = 0.15f))
        if (schematic) {
            // Schematic routes show a fixed point sequence with no distance, because lengths
            // cannot be measured without coordinates.
            Text("A → B → C → D → A  ·  距离 —", color = muted, style = MaterialTheme.typography.bodyMedium)
        } else {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(distanceLabel(routeDistance(state)), style = MaterialTheme.typography.titleLarge)
                    Text("路线距离", color = muted, style = MaterialTheme.typography.labelSmall)
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(if (preset?.closed == true) "闭合路线" else "原始轨迹", style = MaterialTheme.typography.titleMedium)
                    Text(
                        preset?.let { "${it.points.size} 个路线点" } ?: "${segments.size} 段 · 缺口不连线",
                        color = muted, style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

// Length of a valid preset route, otherwise the summed length of the loaded track's segments.
private fun routeDistance(state: NotebookState): Double {
    var route = state.preset
    // An invalid preset is treated as absent, so the distance falls back to the document's track.
    if (route != null && !RouteValidation.validate(route).isValid) {
        route = null
    }
    if (route != null) {
        return Geometry.lengthMeters(route)
    }
    val segments = state.document?.segments
    if (segments != null) {
        var sum = 0.0
        // Only neighbouring samples inside one segment are summed, so no distance is counted
        // across gaps. For segments [A,B,C] and [D,E] the result is AB + BC + DE; a one-point
        // segment adds 0.
        for (seg in segments) {
            var segSum = 0.0
            for ((a, b) in seg.zipWithNext()) {
                segSum += Geometry.distanceMeters(a.point, b.point)
            }
            sum += segSum
        }
        return sum
    }
    // With no valid preset and no document, the label shows 0 m.
    return 0.0
}

private fun distanceLabel(meters: Double): String {
    // `Locale.ROOT` keeps a dot decimal separator. 1234.5 m shows as "1.23 km", but 999.6 m stays
    // below the threshold and rounds to "1000 m".
    return if (meters >= 1000.0) "%.2f km".format(Locale.ROOT, meters / 1000) else "%.0f m".format(Locale.ROOT, meters)
}

@Composable
internal fun ReadinessCard(state: NotebookState) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("出发前检查", style = MaterialTheme.typography.titleMedium)
        // An empty missing list shows a single ready line; otherwise each missing item is listed
        // with a hollow bullet.
        if (state.missing.isEmpty()) {
            Text("✓ 路线与设备条件已就绪", color = Ink)
        } else {
            state.missing.forEach { item ->
                Text("○  $item", color = Muted, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // Shown in both cases, because acceptance by other apps is never checked here.
        Text("模拟位置能否被其他应用接受，需要在实际设备上验证。",
            color = Muted,
            style = MaterialTheme.typography.bodyMedium)
    }
}

// The runtime card shows the session status, the latest recorded sample,
// the current position and the action buttons.
@Composable
internal fun RuntimeCard(state: NotebookState, onAction: (UiAction) -> Unit, gap: () -> Unit) {
    val s = state.session
    // In the paused-recording phase both `recording` and `paused` are true.
    val recording = s.phase == SessionPhase.RECORDING || s.phase == SessionPhase.PAUSED_RECORDING
    val paused = s.phase == SessionPhase.PAUSED_PLAYBACK || s.phase == SessionPhase.PAUSED_RECORDING
    PaperCard(accent = if (s.phase == SessionPhase.RECOVERY_REQUIRED) coral else yellow) {
        // Preparing overrides every phase. The `when` order matters: a paused recording shows the
        // paused label rather than the recording one.
        LabelTag(if (s.preparing) "正在准备" else when {
            s.phase == SessionPhase.RECOVERY_REQUIRED -> "需要恢复清理"
            paused -> "会话已暂停"
            recording -> "真实轨迹录制中"
            else -> "回放进行中"
        })
        // The polite live region lets accessibility services announce message changes without
        // interrupting speech.
        Text(if (s.preparing) "正在加载路线，请稍候。" else s.message, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }, style = MaterialTheme.typography.titleMedium)
        if (recording) {
            val sample = s.lastRecorded
            // Until the first sample arrives, only a waiting line is shown, but the
            // accepted-sample count below still appears.
            if (sample == null) Text("等待第一个真实定位样本…", style = MaterialTheme.typography.bodyMedium)
            else {
                Text("当前位置", style = MaterialTheme.typography.titleMedium)
                Text("纬度 ${"%.6f".format(Locale.ROOT, sample.point.latitude)} · 经度 ${"%.6f".format(Locale.ROOT, sample.point.longitude)}", style = MaterialTheme.typography.headlineSmall)
                // Accuracy and speed rows appear only when the sample carries those values.
                sample.accuracyMeters?.let { Text("精度 ±${"%.0f".format(Locale.ROOT, it)} m", style = MaterialTheme.typography.bodyMedium) }
                sample.speedMetersPerSecond?.let { Text("速度 ${"%.1f".format(Locale.ROOT, it)} m/s", style = MaterialTheme.typography.bodyMedium) }
            }
            Text("已接受 ${s.sampleCount} 个真实定位样本", style = MaterialTheme.typography.bodyMedium, color = muted)
        }
        s.position?.let { position ->
            Text(distanceLabel(position.distanceMeters), style = MaterialTheme.typography.headlineLarge)
            Text(
                text = "${position.elapsedMillis / 60_000} 分 ${(position.elapsedMillis / 1000) % 60} 秒  ·  第 ${position.lap} 圈",
                style = MaterialTheme.typography.bodyLarge
            )
            Text(nextPointLabel(state), style = MaterialTheme.typography.bodyMedium)
        }
        if (s.preparing || s.active) {
            // While preparing, only the stop button is shown. Otherwise a blocked gap turns the
            // primary button into gap confirmation, which calls `gap()` instead of pause or
            // resume.
            if (!s.preparing) ActionButton(if (s.blockedGapIndex != null) "确认缺口后继续" else if (paused) "继续" else "暂停", Modifier.fillMaxWidth(), onClick = { if (s.blockedGapIndex != null) gap() else onAction(if (paused) UiAction.Resume else UiAction.Pause) })
            ActionButton("停止并清理", Modifier.fillMaxWidth().testTag("stop"), primary = true, onClick = { onAction(UiAction.Stop) })
        }
        if (s.phase == SessionPhase.RECOVERY_REQUIRED) {
            // Each cleanup failure message is listed above the retry button.
            s.cleanupFailures.forEach { Text(it, color = errorInk, style = MaterialTheme.typography.bodyMedium) }
            ActionButton("重试恢复清理", Modifier.fillMaxWidth(), primary = true, onClick = { onAction(UiAction.Recover) })
        }
    }
    // Drawn after the card rather than inside it, and hidden while recording or preparing. Live
    // mode makes the marker follow the session position.
    if (!recording && !s.preparing) RouteSheet(state, preview = false, live = true)
}

// Walks the route legs from the start and names the first point not yet reached.
private fun nextPointLabel(state: NotebookState): String {
    // A recorded track has no named points, so playback simply continues by sample time.
    val route = state.preset ?: return "下一点：按原始采样时间继续"
    val position = state.session.position ?: return "等待当前位置"
    if (!RouteValidation.validate(route).isValid) return "路线尚未就绪"
    // Closed routes repeat the first point at the end so the closing leg is walked too.
    val points = route.points + if (route.closed) listOf(route.points.first()) else emptyList()
    val total = Geometry.lengthMeters(route)
    // The modulo maps multi-lap distance into the current lap. With a 400 m route, 950 m travelled
    // is 150 m into the lap; a finished session uses the full length.
    val traveled = if (position.finished) total else position.distanceMeters % total
    var cumulative = 0.0
    for (index in 0 until points.lastIndex) {
        // The non-null assertions rely on a route that passed validation having coordinates on
        // every point.
        cumulative += Geometry.distanceMeters(points[index].coordinate!!, points[index + 1].coordinate!!)
        // Returns the end of the first leg whose cumulative end exceeds the travelled distance.
        // With legs of 100 m and 150 m, 120 m travelled names `points[2]`.
        if (traveled < cumulative) return "下一点：${points[index + 1].id}"
    }
    // Reached when the travelled distance equals or passes the last cumulative sum, which is the
    // finished case.
    return "已到达终点"
}

@Composable
internal fun DevicesScreen(
    helper: HelperUiState,
    onAction: (UiAction) -> Unit = {},
    playing: Boolean = false
) {
    // These pairing fields live only in this composition and are not part of the shared state.
    var host by remember { mutableStateOf("") }
    var port by remember { mutableStateOf("43821") }
    var token by remember { mutableStateOf("") }

    SectionHeading("03", "设备小站", "让每个连接，都有真实的回应。")

    PaperCard(accent = teal) {
        LabelTag(if (helper.connected) "已连接" else "未连接", if (helper.connected) teal else yellow)
        Text("辅助设备", style = MaterialTheme.typography.titleLarge)
        Text(helper.detail)
        if (!helper.connected) {
            OutlinedTextField(
                host,
                { host = it.take(15) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !helper.busy,
                label = { Text("Wi-Fi 地址") },
                singleLine = true,
            )
            OutlinedTextField(
                port,
                { port = it.take(5) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !helper.busy,
                label = { Text("端口") },
                singleLine = true,
            )
            OutlinedTextField(
                token,
                { token = it.take(64) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !helper.busy,
                label = { Text("配对码") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
            )
            ActionButton(
                if (helper.busy) "正在连接…" else "配对并检查设备",
                Modifier.fillMaxWidth(),
                !helper.busy && host.isNotBlank() && token.isNotBlank() && port.toIntOrNull() in 1024..65535,
            ) {
                onAction(UiAction.ConnectHelper(host, port.toInt(), token))
                // The pairing code is cleared once it has been sent
                token = ""
            }
        } else {
            ActionButton(
                if (helper.following) "正在跟随手机回放" else "跟随回放 · 启动合成诊断",
                Modifier.fillMaxWidth(),
                enabled = !helper.busy && !helper.following && helper.supported && playing,
                primary = true,
            ) {
                onAction(UiAction.StartDiagnostic)
            }
            ActionButton("停止诊断并断开", Modifier.fillMaxWidth(), enabled = !helper.busy) {
                onAction(UiAction.DisconnectHelper)
            }
            // Explains why the diagnostic button is disabled when no playback is running.
            if (!playing && !helper.following) {
                Text("先在“开始”页启动一条可用路线，再返回此处启动测试。", color = muted)
            }
        }
    }

    PaperCard(accent = yellow) {
        Text(
            "设备权限与无线调试授权均受 Android 系统保护，本应用不会请求或绕过这些授权。连接后还可以撤销连接，并由 Android 自动生成的通知及时提示。",
            color = muted
        )
    }
}

// Draws the settings sections: account, help, updates, system permissions,
// mock location, recovery, the maintainer configuration and the reduce-motion switch.
@Composable
internal fun SettingsScreen(
    state: NotebookState,
    onAction: (UiAction) -> Unit,
    onUpdateAction: (UpdateAction) -> Unit,
) {
    SectionHeading(
        number = "04",
        title = "使用小设置",
        subtitle = "权限、配置与恢复，都在这里。",
    )
    PaperCard(accent = teal) {
        Text("我的账号", style = MaterialTheme.typography.titleLarge)
        Text(
            "独立邮箱验证码登录；不登录也能使用当前本地免费内测功能。",
            style = MaterialTheme.typography.bodyMedium,
        )
        // Account management needs an idle app and a session state accepted by
        // `updateSessionSafe`. When that check fails, the hint below explains what to finish
        // first.
        ActionButton(
            label = "打开我的账号",
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.busy && updateSessionSafe(state.session),
            onClick = { onAction(UiAction.ShowAccount) },
        )
        if (!updateSessionSafe(state.session)) {
            Text("请先结束会话、保存草稿并完成清理，再管理账号。", color = muted)
        }
    }
    PaperCard(accent = yellow) {
        Text("使用帮助", style = MaterialTheme.typography.titleLarge)
        Text(
            "查看路线、权限与手机设置说明。不会重置路线、权限或个人资料。",
            style = MaterialTheme.typography.bodyMedium,
        )
        // Uses the same gating as the account card, with a matching hint.
        ActionButton(
            label = "重新查看引导",
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.busy && updateSessionSafe(state.session),
            onClick = { onAction(UiAction.ShowGuide) },
        )
        if (!updateSessionSafe(state.session)) {
            Text("请先结束会话、保存草稿并完成清理，再查看引导。", color = muted)
        }
    }
    // Update controls are delegated, and their actions go out through the separate update
    // callback.
    UpdateSettingsCard(state.updateUi, onUpdateAction)
    PaperCard(accent = teal) {
        Text("系统权限", style = MaterialTheme.typography.titleLarge)
        Text(
            "精确位置：${if (state.readiness.preciseLocationGranted) "已允许" else "未允许"}\n" +
                "通知：${if (state.readiness.notificationsGranted) "已允许" else "未允许"}\n" +
                "系统定位：${if (state.readiness.systemLocationEnabled) "已开启" else "未开启"}",
        )
        // Permission and settings buttons are never disabled; they only emit actions.
        ActionButton(
            label = "请求位置与通知权限",
            modifier = Modifier.fillMaxWidth(),
            onClick = { onAction(UiAction.Permissions) },
        )
        ActionButton(
            label = "打开应用权限设置",
            modifier = Modifier.fillMaxWidth(),
            onClick = { onAction(UiAction.AppSettings) },
        )
        ActionButton(
            label = "打开系统定位设置",
            modifier = Modifier.fillMaxWidth(),
            onClick = { onAction(UiAction.LocationSettings) },
        )
    }
    PaperCard(accent = yellow) {
        Text("模拟位置", style = MaterialTheme.typography.titleLarge)
        Text(
            if (state.readiness.mockAppSelected) "本应用已被选为模拟位置应用。"
            else "尚未选中本应用。请在系统开发者选项 → 选择模拟位置信息应用中手动选择“轨迹助手”。",
        )
        ActionButton(
            label = "打开开发者选项",
            modifier = Modifier.fillMaxWidth(),
            onClick = { onAction(UiAction.MockSettings) },
        )
        Text(
            "不会自动修改系统开关；其他应用是否接受模拟位置需自行验证。",
            color = muted,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    PaperCard(accent = coral) {
        Text("恢复与诊断", style = MaterialTheme.typography.titleLarge)
        Text(
            if (state.session.phase == SessionPhase.RECOVERY_REQUIRED) state.session.message
            else "当前没有待恢复的清理。系统强制结束应用后，无法保证立即清理；下次启动会检查恢复标记。",
            style = MaterialTheme.typography.bodyMedium,
        )
        // Recovery can be retried only while recovery is required and the state is not locked.
        ActionButton(
            label = "恢复上次会话清理",
            modifier = Modifier.fillMaxWidth(),
            enabled = state.session.phase == SessionPhase.RECOVERY_REQUIRED && !state.locked,
            onClick = { onAction(UiAction.Recover) },
        )
        // Diagnostics export is disabled only while busy.
        ActionButton(
            label = "导出诊断信息",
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
    PaperCard(accent = yellow) {
        Text("维护者配置", style = MaterialTheme.typography.titleLarge)
        Text(
            "仅导入维护者提供的版本 1 WGS84 学校配置 JSON。文件通过完整校验后才替换预设；无效文件不会覆盖现有数据。",
            style = MaterialTheme.typography.bodyMedium,
        )
        // Config import is blocked while the state is locked.
        ActionButton(
            label = "导入维护者配置",
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.locked,
            onClick = { onAction(UiAction.ImportConfig) },
        )
    }
    Row(Modifier.fillMaxWidth().heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Column(Modifier.weight(1f)) { Text("减少动态效果", style = MaterialTheme.typography.titleMedium); Text("关闭路线预览动画", color = muted, style = MaterialTheme.typography.bodyMedium) }
        // The switch reflects the stored preference and only emits `Motion`; it flips once the
        // state updates. Turning it on stops the preview loop and marker interpolation in
        // `RouteSheet`.
        Switch(
            checked = state.preferences.reduceMotion,
            onCheckedChange = { onAction(UiAction.Motion(it)) },
            enabled = !state.busy,
            modifier = Modifier.semantics(mergeDescendants = false) { contentDescription = "减少动态效果" },
            colors = SwitchDefaults.colors(checkedThumbColor = ink, checkedTrackColor = teal, uncheckedThumbColor = ink, uncheckedTrackColor = Color(0xFFE5E3D8), uncheckedBorderColor = ink),
        )
    }
}
