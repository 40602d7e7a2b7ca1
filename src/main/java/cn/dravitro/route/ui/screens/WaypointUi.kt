/*
 * Renders the waypoint capture screen in one of two modes, chosen by state.ordering. Capture mode
 * shows the latest location fix, the sampling progress, accuracy warnings and the marked points.
 * Ordering mode lets the user reorder points by long-press drag, close the route and name it
 * before saving. Every value comes from WaypointCaptureState and every action goes out through a
 * callback. The only local state is the name field and each row's drag tracking.
 */
package cn.dravitro.route.ui.screens

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import cn.dravitro.route.GeoPoint
import cn.dravitro.route.ui.components.ActionButton
import cn.dravitro.route.ui.components.LabelTag
import cn.dravitro.route.ui.components.PaperCard
import cn.dravitro.route.ui.theme.errorInk
import cn.dravitro.route.ui.theme.muted
import cn.dravitro.route.ui.theme.teal
import cn.dravitro.route.ui.theme.yellow
import cn.dravitro.route.waypoint.MarkTier
import cn.dravitro.route.waypoint.WaypointCaptureState

import java.util.Locale

/**
 * A null or unrecognised provider falls through to the unknown label.
 */
internal fun providerLabel(provider: String?) = when (provider) {
    "gps" -> "GPS"
    "network" -> "网络"
    "passive" -> "被动"
    else -> "未知"
}

/**
 * Locale.ROOT keeps the decimal separator a dot whatever the device locale; both coordinates show
 * six decimals.
 */
private val GeoPoint.display: String
    get() = "纬度 ${"%.6f".format(Locale.ROOT, latitude)} · 经度 ${"%.6f".format(Locale.ROOT, longitude)}"

/**
 * Indexes 0 to 19 map onto the Unicode circled digits starting at U+2460, so 0 gives ① and 19
 * gives ⑳. Index 20 and above fall back to plain text, so 20 gives "21.".
 */
private fun numbered(index: Int): String =
    if (index < 20) ('\u2460'.code + index).toChar().toString() else "${index + 1}."

@Composable
internal fun WaypointUi(
    state: WaypointCaptureState,
    busy: Boolean,
    onMark: () -> Unit,
    onUndo: () -> Unit,
    onFinish: () -> Unit,
    onBackToCapture: () -> Unit,
    onMove: (Int, Int) -> Unit,
    onClosed: (Boolean) -> Unit,
    onSave: (String) -> Unit,
) {
    if (!state.ordering) {
        PaperCard(accent = teal) {
            Text("当前位置", style = MaterialTheme.typography.titleMedium)
            Text("定位方式：${providerLabel(state.provider)}", color = muted, style = MaterialTheme.typography.bodyMedium)
            // Until the first fix arrives, a polite live region lets screen readers announce the
            // waiting text without interrupting.
            if (state.latestPoint == null) {
                Text("等待第一个定位样本…", modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }, color = muted)
            } else {
                Text(state.latestPoint.display, style = MaterialTheme.typography.titleLarge)
                // Accuracy is rounded to whole metres, so 4.6 shows as ±5 m, and a null accuracy
                // shows the unknown label.
                Text("精度 ${state.latestAccuracy?.let { "±${"%.0f".format(Locale.ROOT, it)} m" } ?: "未知"}", style = MaterialTheme.typography.bodyMedium)
            }
        }
        // While a sample is being collected, the progress line replaces the accuracy-tier message.
        if (state.collecting) {
            Text("正在采集 3 秒样本（已收 ${state.bufferedSamples} 个）…", modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
        } else when (state.markTier) {
            MarkTier.GOOD -> Unit
            MarkTier.FAIR -> Text("精度一般（±${"%.0f".format(Locale.ROOT, state.latestAccuracy)} m），建议开阔处重标", color = muted)
            // The blocked message appears only when an accuracy value exists.
            MarkTier.BLOCKED -> state.latestAccuracy?.let { Text("精度不足（±${"%.0f".format(Locale.ROOT, it)} m），到室外开阔处再标", color = errorInk) }
        }
        // Marking needs the state to allow it and no operation in progress.
        ActionButton("标记点位", Modifier.fillMaxWidth().testTag("waypoint-mark"), state.markEnabled && !busy, true, onClick = onMark)
        if (state.points.isNotEmpty()) {
            Text("已标记 ${state.points.size} 个点", style = MaterialTheme.typography.titleMedium)
            state.points.forEachIndexed { index, point ->
                PaperCard(accent = yellow) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("${numbered(index)}  ${point.point.display}", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                        if (point.coarse) LabelTag("精度一般", yellow)
                    }
                    Text("等效精度 ±${"%.1f".format(Locale.ROOT, point.accuracyMeters)} m · ${point.sampleCount} 个样本", color = muted, style = MaterialTheme.typography.bodyMedium)
                }
            }
            // Undo is disabled while busy and while a sample is being collected.
            ActionButton("撤销上一点", Modifier.fillMaxWidth(), !busy && !state.collecting, onClick = onUndo)
        }
        ActionButton("完成采集", Modifier.fillMaxWidth(), state.canFinish && !busy, onClick = onFinish)
    } else {
        // Keying remember on editingId resets the field to editName only when a different route is
        // opened. Typed text survives recomposition, and later editName changes under the same id
        // do not overwrite it.
        var name by remember(state.editingId) { mutableStateOf(state.editName) }
        Text(if (state.editingId != null) "编辑标点路线" else "调整顺序", style = MaterialTheme.typography.titleLarge)
        Text("长按拖动调整点位顺序", color = muted, style = MaterialTheme.typography.bodyMedium)
        state.points.forEachIndexed { index, point ->
            key(point) {
                // The gesture below outlives recomposition, so it reads the row's current slot
                // and list through these.
                val latestIndex by rememberUpdatedState(index)
                val latestPoints by rememberUpdatedState(state.points)
                PaperCard(accent = yellow) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("${numbered(index)}  ${point.point.display}", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                        Text(
                            "≡",
                            Modifier.testTag("drag-$index").semantics { contentDescription = "拖动调整第 ${index + 1} 点" }.pointerInput(Unit) {
                                // Each row height of vertical drag moves the point one slot.
                                val rowHeight = 64.dp.toPx()
                                var current = latestIndex
                                var accumulated = 0f
                                detectDragGesturesAfterLongPress(
                                    onDragStart = { current = latestIndex; accumulated = 0f },
                                    onDrag = { change, dragAmount ->
                                        change.consume()
                                        accumulated += dragAmount.y
                                        val steps = (accumulated / rowHeight).toInt()
                                        if (steps != 0) {
                                            // The target is clamped to the list bounds, so
                                            // dragging past either end stops at the first or last
                                            // slot.
                                            val target = (current + steps).coerceIn(0, latestPoints.size - 1)
                                            if (target != current) {
                                                onMove(current, target)
                                                // Only the distance actually moved is removed, so
                                                // leftover drag carries forward. From current 1 with
                                                // 350 px accumulated, the target is 3 and 30 px
                                                // remains. If clamping leaves target equal to
                                                // current, nothing is reported and accumulated keeps
                                                // growing.
                                                accumulated -= (target - current) * rowHeight
                                                current = target
                                            }
                                        }
                                    },
                                )
                            },
                            style = MaterialTheme.typography.titleLarge,
                        )
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("闭合路线", style = MaterialTheme.typography.titleMedium)
                Text("尾点连回起点", color = muted, style = MaterialTheme.typography.bodyMedium)
            }
            // The switch shows state.closed and passes each new value straight to onClosed, which
            // must update state for the switch to change.
            Switch(checked = state.closed, onCheckedChange = onClosed, modifier = Modifier.semantics { contentDescription = "闭合路线" })
        }
        // Input is cut to its first 30 characters on every edit, including pasted text.
        OutlinedTextField(name, { name = it.take(30) }, Modifier.fillMaxWidth().testTag("waypoint-name"), label = { Text("名称") }, singleLine = true)
        // Saving needs a non-blank name, and it passes the local field value rather than
        // state.editName.
        ActionButton(if (state.editingId != null) "保存修改" else "保存到我的库", Modifier.fillMaxWidth(), name.isNotBlank() && !busy, true, onClick = { onSave(name) })
        // Returning to capture is offered only for a new route, not when editing an existing one.
        if (state.editingId == null) ActionButton("返回采集", Modifier.fillMaxWidth(), onClick = onBackToCapture)
    }
}
