package cn.dravitro.route.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import cn.dravitro.route.ui.theme.ink
import cn.dravitro.route.ui.theme.paper
import cn.dravitro.route.ui.theme.yellow
import java.util.Locale

/**
 * Minutes and zero-padded seconds, e.g. 325 gives "5:25"; Locale.ROOT keeps ASCII digits on any
 * device locale.
 */
fun paceLabel(seconds: Int): String = String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60)

// Hand-drawn icon for a tab; the selected tab gets a yellow disc behind it.
@Composable
private fun TabMark(index: Int, selected: Boolean) {
    Canvas(modifier = Modifier.size(22.dp).padding(2.dp)) {
        val w=size.width; val h=size.height
        val ink = ink; val stroke = Stroke(1.7.dp.toPx())
        // Drawn before the glyph so the ink lies on top; a radius of .58w exceeds half the width,
        // so the disc reaches past the drawing area.
        if (selected) drawCircle(yellow, radius=w*.58f, center=Offset(w/2,h/2))
        when(index) {
            // Indices 0 to 2 pick fixed glyphs; any other index draws three sliders, each knob
            // filled with paper first to hide the line beneath.
            0 -> { drawCircle(ink, radius=w*.35f, style=stroke); drawLine(ink,Offset(w*.38f,h*.68f),Offset(w*.66f,h*.30f),2.dp.toPx()) }
            1 -> { drawRect(ink, topLeft=Offset(w*.12f,0f), size=Size(w*.80f,h), style=stroke); drawLine(ink,Offset(w*.32f,0f),Offset(w*.32f,h),2.dp.toPx()) }
            2 -> { drawRoundRect(ink, topLeft=Offset.Zero, cornerRadius=androidx.compose.ui.geometry.CornerRadius(3.dp.toPx()), style=stroke); drawCircle(ink,2.dp.toPx(),Offset(w/2,h*.75f)) }
            else -> repeat(3){i->val y=h*(.2f+i*.3f); drawLine(ink,Offset(0f,y),Offset(w,y),1.5.dp.toPx()); drawCircle(paper,3.dp.toPx(),Offset(w*if(i==1).7f else .3f,y)); drawCircle(ink,3.dp.toPx(),Offset(w*if(i==1).7f else .3f,y),style=stroke) }
        }
    }
}

/**
 * Dismiss serves both the cancel button and outside taps, so either closes the dialog the same
 * way.
 */
@Composable
private fun Confirm(title: String, body: String, dismiss: () -> Unit, confirm: () -> Unit) = AlertDialog(onDismissRequest=dismiss, confirmButton={TextButton(confirm){Text("确定")}}, dismissButton={TextButton(dismiss){Text("取消")}}, title={Text(title)}, text={Text(body)})
