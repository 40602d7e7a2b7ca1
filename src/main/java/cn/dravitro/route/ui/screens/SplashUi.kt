/*
 * Plays a short splash animation that draws a dashed route across five fixed points, then shows a
 * title and calls onFinished. A single launched effect runs the sequence: it animates progress
 * from 0 to 1 over 950 ms, waits for that to finish, sets titleVisible, pauses 380 ms and calls
 * onFinished. The canvas reads progress while drawing, so each animation frame redraws a longer
 * part of the route. Once progress reaches 1, the canvas also draws the end marker. Tapping the
 * screen calls onFinished straight away, apart from the timed sequence.
 */
package cn.dravitro.route.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import cn.dravitro.route.ui.components.ruledPaper
import cn.dravitro.route.ui.theme.NotebookTheme
import cn.dravitro.route.ui.theme.coral
import cn.dravitro.route.ui.theme.ink
import cn.dravitro.route.ui.theme.muted
import cn.dravitro.route.ui.theme.teal
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun SplashUi(onFinished: () -> Unit) {
    // Remembered so that recomposition keeps the current animation value instead of resetting the
    // line to zero.
    val progress = remember { Animatable(0f) }
    var titleVisible by remember { mutableStateOf(false) }
    // Keyed on Unit, so the sequence runs once for as long as the splash stays in composition.
    LaunchedEffect(Unit) {
        val drawing = launch {
            progress.animateTo(1f, tween(950))
        }
        // join suspends until the animation completes, so the title never appears before the line
        // is fully drawn.
        drawing.join()
        titleVisible = true
        delay(380)
        onFinished()
    }
    NotebookTheme {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .ruledPaper()
                .clickable(onClick = onFinished)
                .safeDrawingPadding()
                .padding(28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(220.dp)
                    .semantics { contentDescription = "轨迹助手启动画面，点击跳过" },
            ) {
                // Coordinates are fractions of the canvas size, so the route scales with the full
                // width and the 220 dp height.
                val normalized = listOf(
                    Offset(0.10f, 0.78f),
                    Offset(0.30f, 0.18f),
                    Offset(0.52f, 0.66f),
                    Offset(0.72f, 0.24f),
                    Offset(0.90f, 0.56f),
                )
                // For example, on a 1000 × 600 px canvas the first point (0.10, 0.78) becomes
                // (100, 468).
                val points = normalized.map { Offset(it.x * size.width, it.y * size.height) }
                val routePath = Path().apply {
                    points.forEachIndexed { index, point ->
                        if (index == 0) moveTo(point.x, point.y) else lineTo(point.x, point.y)
                    }
                }
                val measure = PathMeasure().apply {
                    // forceClosed is false, so the measured length covers only the four open
                    // segments and no closing edge back to the start.
                    setPath(routePath, false)
                }
                val visiblePath = Path()
                // Copies the route from its start up to progress times its length, so at 0.5 the
                // line stops halfway along the total distance.
                measure.getSegment(0f, measure.length * progress.value, visiblePath, true)

                drawPath(
                    path = visiblePath,
                    color = teal,
                    style = Stroke(
                        width = 5.dp.toPx(),
                        cap = StrokeCap.Round,
                        pathEffect = PathEffect.dashPathEffect(
                            floatArrayOf(14.dp.toPx(), 10.dp.toPx()),
                            0f,
                        ),
                    ),
                )

                // Only the first four points get small dots, because the last point gets the
                // larger end marker.
                points.take(4).forEach { point ->
                    drawCircle(color = ink, radius = 3.5.dp.toPx(), center = point)
                }

                // Drawn only after the animation has reached its end: a faint coral halo, a solid
                // coral dot, then an ink ring of the same radius over it.
                if (progress.value >= 1f) {
                    val end = points.last()
                    drawCircle(color = coral.copy(alpha = 0.25f), radius = 16.dp.toPx(), center = end)
                    drawCircle(color = coral, radius = 8.dp.toPx(), center = end)
                    drawCircle(
                        color = ink,
                        radius = 8.dp.toPx(),
                        center = end,
                        style = Stroke(width = 2.dp.toPx()),
                    )
                }
            }

            // Becomes true only after the line animation has finished.
            if (titleVisible) {
                Text("轨迹助手", style = MaterialTheme.typography.headlineMedium)
                Text("一笔一条路线", style = MaterialTheme.typography.bodyMedium, color = muted)
            }
        }
    }
}
