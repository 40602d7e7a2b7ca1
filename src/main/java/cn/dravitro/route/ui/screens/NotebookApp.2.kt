package cn.dravitro.route.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import cn.dravitro.route.Geometry
import cn.dravitro.route.RouteValidation
import cn.dravitro.route.ui.theme.Ink
import cn.dravitro.route.ui.theme.Muted
import java.util.Locale

// Length of a valid preset route, otherwise the summed length of the loaded track's segments.
private fun routeDistance(state: NotebookState): Double {
    var route = state.preset
    // An invalid preset is dropped rather than measured, so the loaded track's length is used
    // instead.
    if (route != null && !RouteValidation.validate(route).isValid) {
        route = null
    }
    if (route != null) {
        return Geometry.lengthMeters(route)
    }
    val segments = state.document?.segments
    if (segments != null) {
        var sum = 0.0
        for (seg in segments) {
            var segSum = 0.0
            // Only consecutive points within one segment are joined. Gaps between segments add
            // nothing, and a segment with fewer than two points adds 0.
            for ((a, b) in seg.zipWithNext()) {
                segSum += Geometry.distanceMeters(a.point, b.point)
            }
            sum += segSum
        }
        return sum
    }
    // With neither a valid preset nor a document, the label reads "0 m".
    return 0.0
}

private fun distanceLabel(meters: Double): String {
    // Locale.ROOT keeps a dot as the decimal separator. 1234.0 gives "1.23 km"; 999.6 stays in
    // metres and rounds to "1000 m".
    return if (meters >= 1000.0) "%.2f km".format(Locale.ROOT, meters / 1000) else "%.0f m".format(Locale.ROOT, meters)
}

@Composable
private fun ReadinessCard(state: NotebookState) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("出发前检查", style = MaterialTheme.typography.titleMedium)
        if (state.missing.isEmpty()) {
            Text("✓ 路线与设备条件已就绪", color = Ink)
        } else {
            state.missing.forEach { i ->
                Text("○  $i", color = Muted, style = MaterialTheme.typography.bodyMedium)
            }
        }
        Text("模拟位置能否被其他应用接受，需要在实际设备上验证。",
            color = Muted,
            style = MaterialTheme.typography.bodyMedium)
    }
}
