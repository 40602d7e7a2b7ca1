package cn.dravitro.route.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.unit.dp
import cn.dravitro.route.GeoPoint
import cn.dravitro.route.PlaybackOptions
import cn.dravitro.route.RecordedTimeline
import cn.dravitro.route.RouteTimeline
import cn.dravitro.route.RouteValidation
import cn.dravitro.route.data.RouteAvailability
import cn.dravitro.route.runtime.SessionPhase
import cn.dravitro.route.ui.components.LabelTag
import cn.dravitro.route.ui.components.PaperCard
import cn.dravitro.route.ui.components.RouteCanvas
import cn.dravitro.route.ui.theme.ink
import cn.dravitro.route.ui.theme.muted
import cn.dravitro.route.ui.theme.teal
import cn.dravitro.route.ui.theme.yellow
import kotlinx.coroutines.delay

// Route card: empty state, route canvas, distance/summary rows and the playback animation.
@Composable
fun RouteSheet(state: NotebookState, preview: Boolean, live: Boolean = false) {
    val preset = state.preset
    // The empty state shows only when there is neither a preset nor a document.
    if (preset == null && state.document == null) {
        PaperCard(tint = yellow) {
            Text("还没有可显示的路线", style = MaterialTheme.typography.titleMedium)
            Text(state.selected.reason, style = MaterialTheme.typography.bodyMedium)
        }
        return
    }
    // A single point without a coordinate makes the whole route schematic, and mapNotNull drops
    // such points from the drawn line.
    val schematic = preset?.points?.any { it.coordinate == null } == true
    val segments = if (preset != null) {
        // A preset is always drawn as one segment. A document keeps its own segments, so gaps
        // between them are not joined.
        listOf(preset.points.mapNotNull { it.coordinate })
    } else {
        state.document?.segments?.map { segment -> segment.map { it.point } }.orEmpty()
    }
    var fraction by remember { mutableFloatStateOf(0f) }
    // A change to any key cancels the loop and restarts the playback fraction at 0.
    LaunchedEffect(preview, state.preferences.reduceMotion, state.preferences.routeId) {
        fraction = 0f
        if (preview && preset != null && !state.preferences.reduceMotion) {
            delay(40)
            while (true) {
                // Each 40 ms tick adds 0.004, so one full pass takes 250 ticks, about 10 seconds;
                // the modulo wraps the value back into 0 to 1.
                fraction = (fraction + 0.004f) % 1f
                delay(40)
            }
        }
    }
    var displayPoint by remember { mutableStateOf<GeoPoint?>(null) }
    var displayElapsed by remember { mutableStateOf<Long?>(null) }

    val visualPreset = remember(preset, state.preferences.paceSecondsPerKm, state.preferences.laps) {
        // A preset that fails validation gets no timeline. Open routes always play one lap,
        // whatever the preference says.
        preset?.takeIf { RouteValidation.validate(it).isValid }
            ?.let { RouteTimeline(it, PlaybackOptions(paceSecondsPerKm = state.preferences.paceSecondsPerKm, laps = if (it.closed) state.preferences.laps else 1)) }
    }
    val visualRecorded = remember(state.document) {
        // Preview-only documents never get a recorded timeline.
        state.document?.takeIf { !it.previewOnly }?.timedTrack()?.let { track ->
            val gaps = RecordedTimeline(track).gaps.map { it.index }.toSet()
            RecordedTimeline(track, gaps)
        }
    }
    val target = if (live) state.session.position else null
    val phase = state.session.phase
    // Interpolates the displayed position towards the new target over one second while playing.
    LaunchedEffect(target, phase, state.preferences.reduceMotion) {
        // Null before any target has been shown, so the first position snaps into place instead of
        // animating.
        val fromElapsed = displayElapsed
        if (fromElapsed == null || target == null || state.preferences.reduceMotion || state.session.phase != SessionPhase.PLAYING) {
            displayPoint = target?.point
            displayElapsed = target?.elapsedMillis
        } else {
            val progress = Animatable(0f)
            progress.animateTo(1f, tween(durationMillis = 1_000, easing = LinearEasing)) {
                // Going from 10000 ms to 12000 ms, value 0.5 gives 11000 ms.
                val elapsed = fromElapsed + ((target.elapsedMillis - fromElapsed) * value).toLong()
                // The preset timeline takes priority, then the recorded track, then the raw target
                // point.
                val point = visualPreset?.positionAt(elapsed)?.point
                    ?: visualRecorded?.positionAt(elapsed)?.position?.point
                    ?: target.point
                displayPoint = point
                displayElapsed = elapsed
            }
        }
    }

    PaperCard(Modifier.fillMaxWidth(), tint = teal) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            LabelTag(
                text = if (schematic) "坐标待配置" else when {
                    state.selected.availability == RouteAvailability.PREVIEW_ONLY -> "仅可预览"
                    else -> "路线记录"
                },
                color = if (schematic) yellow else teal,
            )
            Text("—  ROUTE  —", color = muted, style = MaterialTheme.typography.labelSmall)
        }
        Text(if (schematic) state.title.removeSuffix("（待配置）") else state.title, style = MaterialTheme.typography.titleLarge)
        Text(
            if (schematic) "路线示意 · 非真实地图" else "WGS84 路线几何 · 非道路导航",
            color = muted, style = MaterialTheme.typography.bodyMedium,
        )
        RouteCanvas(
            segments = segments,
            closed = preset?.closed == true,
            schematic = schematic,
            userPoint = displayPoint,
            playbackFraction = if (preview && preset != null) fraction else null,
        )
        HorizontalDivider(color = ink.copy(alpha = 0.15f))
        if (schematic) {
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
