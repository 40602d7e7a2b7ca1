/*
 * Provides notebook-styled Compose pieces: two modifiers that paint ruled paper and a dashed ink
 * border, a card built on them, a button, a tag, a numbered heading and a route preview canvas.
 * RouteCanvas runs in one draw pass. In schematic mode it uses four fixed points; otherwise it
 * fits every GeoPoint of every segment into one shared box. It then draws a faint grid, each shape
 * as a path with optional vertex circles, and finally a coral playback dot taken from the marker
 * or from a fraction along the first shape.
 */
package cn.dravitro.route.ui.components

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.dravitro.route.GeoPoint
import cn.dravitro.route.ui.theme.coral
import cn.dravitro.route.ui.theme.ink
import cn.dravitro.route.ui.theme.muted
import cn.dravitro.route.ui.theme.paper
import cn.dravitro.route.ui.theme.teal
import cn.dravitro.route.ui.theme.yellow
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min

fun Modifier.ruledPaper(): Modifier =
    background(paper).drawBehind {
        // Lines start at y = 0 and repeat every 28dp. For example, a 300px height with a 70px
        // spacing gives lineCount 4, so the extra repeat draws five lines at 0, 70, 140, 210 and
        // 280.
        val spacing = 28.dp.toPx()
        val lineCount = (size.height / spacing).toInt()
        repeat(lineCount + 1) { i ->
            val y = i * spacing
            drawLine(ink.copy(alpha = 0.045f), Offset(0f, y), Offset(size.width, y), strokeWidth = 1f)
        }
    }

/**
 * The box is inset by 1dp and shrunk by 2dp so the 1dp stroke sits inside the bounds and its edges
 * are not cut off. The dash pattern is 6dp on and 4dp off.
 */
fun Modifier.inkOutline(): Modifier = drawBehind {
    drawRoundRect(
        color = ink,
        topLeft = Offset(1.dp.toPx(), 1.dp.toPx()),
        size = Size(size.width - 2.dp.toPx(), size.height - 2.dp.toPx()),
        cornerRadius = CornerRadius(5.dp.toPx()),
        style = Stroke(
            width = 1.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx())),
        ),
    )
}

@Composable
fun PaperCard(modifier: Modifier = Modifier, accent: Color = teal, content: @Composable ColumnScope.() -> Unit) {
    // The modifier order makes the shadow. Padding reserves 4dp at the end and bottom. The accent
    // rect, shifted 4dp right and down, spills into that gap. The paper background then covers the
    // unshifted area, leaving a 4dp accent strip, and the dashed outline is drawn on top.
    Box(
        modifier
            .padding(end = 4.dp, bottom = 4.dp)
            .drawBehind {
                drawRoundRect(
                    accent,
                    topLeft = Offset(4.dp.toPx(), 4.dp.toPx()),
                    size = size,
                    cornerRadius = CornerRadius(6.dp.toPx()),
                )
            }
            .background(paper, RoundedCornerShape(6.dp))
            .inkOutline(),
    ) {
        // This is a 44×10dp tape strip centred on the top edge. It is lifted 5dp so it straddles
        // the border. Its seven slanted lines are 8dp apart, and each runs 5dp left from top to
        // bottom.
        Canvas(Modifier.align(Alignment.TopCenter).offset(y = (-5).dp).size(44.dp, 10.dp)) {
            drawRect(yellow.copy(alpha = 0.72f))
            repeat(7) { column ->
                drawLine(
                    ink.copy(alpha = 0.1f),
                    Offset(column * 8.dp.toPx(), 0f),
                    Offset(column * 8.dp.toPx() - 5.dp.toPx(), size.height),
                    strokeWidth = 1f,
                )
            }
        }
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
    }
}

@Composable
fun ActionButton(
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = false,
    onClick: () -> Unit,
) {
    // The primary flag swaps ink and paper between container and content. When disabled, the
    // border fades to 40% alpha. The 48dp minimum height holds even for a short label.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.heightIn(min = 48.dp),
        shape = RoundedCornerShape(5.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (primary) ink else paper,
            contentColor = if (primary) paper else ink,
            disabledContainerColor = Color(0xFFE5E3D8),
            disabledContentColor = muted,
        ),
        border = BorderStroke(1.dp, ink.copy(alpha = if (enabled) 1f else 0.4f)),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
    ) { Text(label) }
}

@Composable
fun LabelTag(text: String, color: Color = yellow) {
    Text(
        text,
        modifier = Modifier.background(color, RoundedCornerShape(3.dp)).padding(horizontal = 9.dp, vertical = 4.dp),
        color = ink,
        style = MaterialTheme.typography.labelSmall,
    )
}

@Composable
fun SectionHeading(number: String, title: String, subtitle: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Text(number, modifier = Modifier.background(yellow).padding(6.dp), style = MaterialTheme.typography.titleMedium)
        Column {
            Text(title, style = MaterialTheme.typography.headlineMedium)
            Text(subtitle, color = muted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
fun RouteCanvas(
    segments: List<List<GeoPoint>>,
    closed: Boolean,
    schematic: Boolean,
    modifier: Modifier = Modifier,
    marker: GeoPoint? = null,
    previewFraction: Float? = null,
) {
    // The accessibility description changes with the mode. The schematic text says the shape is
    // illustrative only and has no real coordinates.
    val description = if (schematic) "仅示意：A 到 B 到 C 到 D 返回 A，无真实坐标" else "轨迹几何预览；分段间留空表示缺口"
    Canvas(
        modifier
            .fillMaxWidth()
            .height(if (schematic) 128.dp else 188.dp)
            .semantics { contentDescription = description },
    ) {
        val margin = 26.dp.toPx()
        // The drawable area leaves a 26dp margin on every side. Both the schematic points and the
        // fitted track are scaled into it.
        val bounds = Size(size.width - 2 * margin, size.height - 2 * margin)
        val draw: List<List<Offset>>
        var project: ((GeoPoint) -> Offset)? = null
        if (schematic) {
            // These are fractions of the bounds, later labelled A to D. For example, (.08, .8)
            // lands at margin + 0.08·width across and margin + 0.8·height down.
            val demo = listOf(Offset(.08f, .8f), Offset(.2f, .12f), Offset(.88f, .2f), Offset(.76f, .88f))
                .map { Offset(margin + it.x * bounds.width, margin + it.y * bounds.height) }
            draw = listOf(demo)
        } else {
            val points = segments.flatten()
            // All segments are flattened so they share one bounding box. With no points the lambda
            // returns early, so not even the grid is drawn.
            if (points.isEmpty()) return@Canvas
            val meanLat = points.map { it.latitude }.average()
            // Longitude is scaled by the cosine of the mean latitude so distances look roughly even.
            val lonScale = cos(Math.toRadians(meanLat))
            val minX = points.minOf { it.longitude * lonScale }
            val maxX = points.maxOf { it.longitude * lonScale }
            val minY = points.minOf { it.latitude }
            val maxY = points.maxOf { it.latitude }
            // Taking the smaller ratio keeps the aspect ratio, and the 1e-6 floor avoids dividing
            // by zero for a single point or a straight line. For example, spans of 0.01 by 0.02 in
            // 300×136px bounds give min(30000, 6800) = 6800.
            val zoom = min(bounds.width / max(maxX - minX, 1e-6), bounds.height / max(maxY - minY, 1e-6))
            // The midpoint of the bounding box is placed at the canvas centre. Latitude is
            // subtracted because screen y grows downward.
            fun mapPoint(point: GeoPoint): Offset = Offset(
                (size.width / 2 + (point.longitude * lonScale - (minX + maxX) / 2) * zoom).toFloat(),
                (size.height / 2 - (point.latitude - (minY + maxY) / 2) * zoom).toFloat(),
            )
            // The same transform is kept so the marker can be projected later. It stays null in
            // schematic mode, so there the marker is ignored and only previewFraction can place
            // the dot.
            project = ::mapPoint
            // Each segment is mapped and drawn as its own path, so gaps between segments stay
            // open.
            draw = segments.map { segment -> segment.map(::mapPoint) }
        }

        // Seven vertical lines at sixths and five horizontal lines at quarters include both canvas
        // edges.
        repeat(7) { i -> drawLine(ink.copy(alpha = .06f), Offset(size.width * i / 6f, 0f), Offset(size.width * i / 6f, size.height), strokeWidth = 1f) }
        repeat(5) { i -> drawLine(ink.copy(alpha = .06f), Offset(0f, size.height * i / 4f), Offset(size.width, size.height * i / 4f), strokeWidth = 1f) }

        // A native Paint is needed because the letters are drawn through nativeCanvas.drawText.
        // Its text size is converted from 12sp.
        val labelPaint = Paint().apply {
            color = android.graphics.Color.rgb(44, 44, 44)
            textSize = 12.sp.toPx()
            isAntiAlias = true
            typeface = Typeface.DEFAULT_BOLD
        }
        draw.forEach { points ->
            val path = Path().apply {
                points.forEachIndexed { index, offset -> if (index == 0) moveTo(offset.x, offset.y) else lineTo(offset.x, offset.y) }
                // When closed is set, every path, including each gap-separated segment, is closed
                // back to its own first point.
                if (closed) close()
            }
            // A wide, translucent teal stroke goes under the thin ink stroke, so the route reads
            // as a highlighted line.
            drawPath(path, teal.copy(alpha = .25f), style = Stroke(9.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
            drawPath(path, ink, style = Stroke(2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
            // Shapes with more than 16 points show only the line, with no vertex circles or
            // letters.
            if (points.size <= 16) {
                points.forEachIndexed { index, point ->
                    drawCircle(paper, 7.dp.toPx(), point)
                    drawCircle(ink, 7.dp.toPx(), point, style = Stroke(1.5f.dp.toPx()))
                    // Letters follow the vertex index (A, B, C, D), are drawn only in schematic
                    // mode, and sit up and to the left of the circle.
                    if (schematic) drawContext.canvas.nativeCanvas.drawText(('A'.code + index).toChar().toString(), point.x - 5.dp.toPx(), point.y - 13.dp.toPx(), labelPaint)
                }
            }
        }

        // The live point is the projected marker, or else the point at the given fraction along the first shape.
        val playback = marker?.let { project?.invoke(it) }
            ?: previewFraction?.let { fraction ->
                val firstShape = draw.first()
                // When closed, the first point is appended so the closing edge counts toward the
                // total length.
                val closedShape = if (closed) firstShape + firstShape.first() else firstShape
                val lengths = closedShape.zipWithNext { a, b -> (b - a).getDistance() }
                val total = lengths.sum()
                // This walks edge by edge, using up the remaining distance. For example, with
                // lengths [30, 50, 20] and fraction 0.5, remaining is 50. Edge 0 uses 30, leaving
                // 20. Then 20 ≤ 50, so the dot sits 40% of the way along edge 1.
                var remaining = fraction * total
                // If remaining never fits an edge, as when the fraction is above 1, the dot stays
                // on the last point.
                var current = closedShape.last()
                for (i in lengths.indices) {
                    if (remaining <= lengths[i]) {
                        // The 0.001 floor keeps a zero-length edge from dividing by zero.
                        current = closedShape[i] + (closedShape[i + 1] - closedShape[i]) * (remaining / max(lengths[i], .001f))
                        break
                    }
                    remaining -= lengths[i]
                }
                current
            }
        playback?.let {
            // The dot is a 15dp translucent halo, then an 8dp coral fill with a 2dp ink ring.
            drawCircle(coral.copy(alpha = .2f), 15.dp.toPx(), it)
            drawCircle(coral, 8.dp.toPx(), it)
            drawCircle(ink, 8.dp.toPx(), it, style = Stroke(2.dp.toPx()))
        }
    }
}
