/*
 * Renders the body of one track card inside a column: the track's name, a tag showing whether
 * original timestamps were kept, and rows of action buttons. Edits go to caller-owned mutable
 * states, and all other actions go out through onAction. Select, rename, delete and save are
 * disabled while the state is locked, while export is disabled only while it is busy. Pressing
 * rename stores the track in rename and copies its name into name, which opens the inline editor
 * already filled in.
 */
package cn.dravitro.route.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.dravitro.route.data.TrackEntity
import cn.dravitro.route.ui.components.ActionButton
import cn.dravitro.route.ui.components.LabelTag
import cn.dravitro.route.ui.theme.teal
import cn.dravitro.route.ui.theme.yellow

/**
 * Every card receives the same hoisted states, so choosing rename on one card closes any editor
 * open on another.
 */
@Composable
internal fun ColumnScope.TrackCardContent(
    track: TrackEntity,
    state: NotebookState,
    onAction: (UiAction) -> Unit,
    tab: MutableIntState,
    preview: MutableState<Boolean>,
    name: MutableState<String>,
    rename: MutableState<TrackEntity?>,
    delete: MutableState<TrackEntity?>,
) {
    Text(track.name, style = MaterialTheme.typography.titleMedium)
    // Preview-only tracks get the yellow tag, and tracks with their original times get the teal
    // one.
    LabelTag(
        if (track.previewOnly) "仅预览 · 缺少原始时间" else "保留原始时间",
        if (track.previewOnly) yellow else teal,
    )
    // Selects the track under the current preference schoolId, switches to tab 0 and turns preview
    // on.
    ActionButton("选择并预览", Modifier.fillMaxWidth(), enabled = !state.locked) {
        onAction(UiAction.Select(state.preferences.schoolId, track.id))
        tab.intValue = 0
        preview.value = true
    }
    // Inline editor shown only for the track currently being renamed
    if (rename.value?.id == track.id) {
        OutlinedTextField(
            name.value,
            { name.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("名称") },
            singleLine = true,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Whitespace-only names keep this disabled. Clearing rename after dispatch closes the
            // editor but leaves the draft in name.
            ActionButton("保存", Modifier.weight(1f), enabled = name.value.isNotBlank() && !state.locked) {
                onAction(UiAction.Rename(track.id, name.value))
                rename.value = null
            }
            // Cancel is not gated by locked, so the editor can always be closed.
            ActionButton("取消", Modifier.weight(1f)) { rename.value = null }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        ActionButton("重命名", Modifier.weight(1f), enabled = !state.locked) {
            rename.value = track
            name.value = track.name
        }
        // Only records the track; nothing is dispatched here, so what deletion does depends on
        // whoever reads delete.
        ActionButton("删除", Modifier.weight(1f), enabled = !state.locked) { delete.value = track }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The boolean picks the format: false for JSON and true for GPX.
        ActionButton("导出 JSON", Modifier.weight(1f), enabled = !state.busy) { onAction(UiAction.Export(track.id, false)) }
        ActionButton("导出 GPX", Modifier.weight(1f), enabled = !state.busy) { onAction(UiAction.Export(track.id, true)) }
    }
}
