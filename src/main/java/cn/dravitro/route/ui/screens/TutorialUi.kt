/*
 * Renders a fixed tutorial screen: a heading, a dashed-route doodle, then titled cards holding
 * numbered steps, notes, permission buttons and question-and-answer pairs. The only interaction is
 * in the permission card, whose buttons pass a UiAction to the caller's onAction callback.
 * TutorialCard wraps each section in a teal PaperCard and lays its children out in an 8 dp–spaced
 * column, so TutorialStep and FaqItem become children of that column. TutorialDoodle draws a
 * dashed polyline on a Canvas and marks its vertices.
 */
package cn.dravitro.route.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cn.dravitro.route.ui.components.ActionButton
import cn.dravitro.route.ui.components.PaperCard
import cn.dravitro.route.ui.theme.coral
import cn.dravitro.route.ui.theme.ink
import cn.dravitro.route.ui.theme.muted
import cn.dravitro.route.ui.theme.teal

@Composable
fun TutorialUi(onAction: (UiAction) -> Unit) {
    Text("使用教程", style = MaterialTheme.typography.headlineMedium)
    TutorialDoodle()
    TutorialCard("第一次用") {
        TutorialStep(1, "注册或登录账号。")
        TutorialStep(2, "去「权限」tab，按提示逐项打开权限。")
        TutorialStep(3, "去「快速开始」选择打卡。")
        TutorialStep(4, "有权限时等待 GPS 定位，必要轨迹会自动上传。")
    }
    TutorialCard("权限怎么开") {
        Text("逐项打开即可，全部开启后回放与录制就绪。", style = MaterialTheme.typography.bodyMedium)
        // Each button only forwards a UiAction; what happens next is decided by whoever supplies
        // onAction.
        ActionButton("请求位置与通知权限", Modifier.fillMaxWidth(), onClick = { onAction(UiAction.Permissions) })
        ActionButton("打开系统定位设置", Modifier.fillMaxWidth(), onClick = { onAction(UiAction.LocationSettings) })
        ActionButton("打开开发者选项（模拟位置应用）", Modifier.fillMaxWidth(), onClick = { onAction(UiAction.MockSettings) })
        ActionButton("打开应用设置", Modifier.fillMaxWidth(), onClick = { onAction(UiAction.AppSettings) })
        Text("模拟位置应用仅路线回放需要；真实录制不用。", color = muted, style = MaterialTheme.typography.bodyMedium)
    }
    TutorialCard("标点采集怎么采准") {
        // trimIndent drops the blank first and last lines and the shared leading indentation, so
        // every bullet starts at the left edge.
        Text(
            """
            * GPS：优先选高精度。
            * 精度：建议 GPS 误差明显小于 10 米。
            * 速度：去和回的速度尽量接近。
            * 地点：走到折返点后再点「折返」。
            * 定位中：等蓝点稳定后再开始。
            * 完成：走完全部点后点「完成」退出。
            """.trimIndent(),
            style = MaterialTheme.typography.bodyMedium
        )
    }
    TutorialCard("回放怎么用") {
        TutorialStep(1, "选择真实原样复刻或指定平均配速生成。")
        TutorialStep(2, "开启模拟位置应用与图标气泡权限。")
        TutorialStep(3, "启动回放，浮窗方向球按住 0.5 秒开始。")
        TutorialStep(4, "松手时回到中心即可停止，也可点返回停止。")
    }
    TutorialCard("常见问题") {
        FaqItem("参考点怎么采集？", "拖惯性折返属于记录技术，参考点只采集点坐标。")
        FaqItem("GPS 标点点不了？", "进入地图搜索定位，确认精度不是无效。")
        FaqItem("回放开始没反应？", "检查模拟位置应用和浮窗权限。")
    }
}

@Composable
private fun TutorialCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    PaperCard(accent = teal) {
        Text(title, style = MaterialTheme.typography.titleLarge)
        // Passing content as the Column's content lambda gives it ColumnScope, so the 8 dp spacing
        // applies between the body items but not between them and the title.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

@Composable
private fun TutorialStep(number: Int, text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Circled digit: 1 -> U+2460, 2 -> U+2461, ...
        Text((0x2460 + number - 1).toChar().toString(), color = teal, style = MaterialTheme.typography.titleMedium)
        // weight(1f) gives the text whatever width the digit leaves, so long steps wrap rather
        // than pushing past the card edge.
        Text(text, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
    }
}

@Composable
private fun FaqItem(question: String, answer: String) {
    // The two Texts have no wrapper, so they join the card's column and receive its 8 dp spacing
    // like any other item.
    Text("问：$question", style = MaterialTheme.typography.titleMedium)
    Text("答：$answer", style = MaterialTheme.typography.bodyMedium, color = muted)
}

@Composable
private fun TutorialDoodle() {
    Canvas(modifier = Modifier.fillMaxWidth().height(72.dp)) {
        val w = size.width
        val h = size.height
        // Vertices are fractions of the canvas size, so the zigzag scales with width; on a 400 px
        // wide canvas the start point sits at x = 32 px, 70% down.
        val path = Path().apply {
            moveTo(w * 0.08f, h * 0.7f)
            lineTo(w * 0.32f, h * 0.2f)
            lineTo(w * 0.58f, h * 0.62f)
            lineTo(w * 0.9f, h * 0.3f)
        }
        drawPath(
            path = path,
            color = teal,
            style = Stroke(
                width = 4.dp.toPx(),
                cap = StrokeCap.Round,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(10.dp.toPx(), 8.dp.toPx()))
            )
        )
        // The end marker is a filled coral disc, then an ink ring of the same radius drawn after
        // it so the outline sits on top.
        drawCircle(coral, 8.dp.toPx(), Offset(w * 0.9f, h * 0.3f))
        drawCircle(ink, 8.dp.toPx(), Offset(w * 0.9f, h * 0.3f), style = Stroke(1.5.dp.toPx()))
        // Small ink dots mark the other three vertices of the path.
        drawCircle(ink, 3.dp.toPx(), Offset(w * 0.08f, h * 0.7f))
        drawCircle(ink, 3.dp.toPx(), Offset(w * 0.32f, h * 0.2f))
        drawCircle(ink, 3.dp.toPx(), Offset(w * 0.58f, h * 0.62f))
    }
    Text("一笔一条路线 · 从注册到出发", color = muted, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall)
}
