/*
 * Renders the app-update interface: a settings card whose text and buttons follow the current
 * UpdatePhase, and a dialog that offers a found update. Both composables only read UpdateUiState
 * and report every user choice through the onAction callback as an UpdateAction, so all state
 * changes happen in the caller. UpdateDetails supplies the version, size and release notes to both
 * the card and the dialog. sizeLabel turns byte counts into megabyte text for the card, the dialog
 * and the download progress line.
 */
package cn.dravitro.route.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import cn.dravitro.route.ui.components.ActionButton
import cn.dravitro.route.ui.components.LabelTag
import cn.dravitro.route.ui.components.PaperCard
import cn.dravitro.route.ui.theme.errorInk
import cn.dravitro.route.ui.theme.ink
import cn.dravitro.route.ui.theme.muted
import cn.dravitro.route.ui.theme.teal
import cn.dravitro.route.update.UpdateManifest
import cn.dravitro.route.update.UpdatePhase

/**
 * Builds the card from fixed header text, then the manifest details and status message if present,
 * then one button group per phase, then an optional check button at the end.
 */
@Composable
internal fun UpdateSettingsCard(
    state: UpdateUiState,
    onAction: (UpdateAction) -> Unit,
) {
    PaperCard(Modifier.fillMaxWidth(), accent = teal) {
        LabelTag("应用更新")
        Text("当前版本 ${state.currentVersion}", style = MaterialTheme.typography.titleLarge)
        Text(
            "每天首次打开时检查更新；下载与安装均由你确认。",
            color = muted,
            style = MaterialTheme.typography.bodyMedium,
        )

        val update = state.update
        // Details show in any phase once a manifest exists, so ERROR and READY still show which
        // version is involved.
        update.manifest?.let { UpdateDetails(it) }
        // The polite live region lets screen readers announce a changed message without
        // interrupting; only the ERROR phase switches its colour to errorInk.
        update.message?.let { message ->
            Text(
                message,
                color = if (update.phase == UpdatePhase.ERROR) errorInk else ink,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
        }

        when (update.phase) {
            UpdatePhase.CHECKING -> {
                Text("正在检查更新…")
                ActionButton(
                    "取消检查",
                    onClick = { onAction(UpdateAction.CANCEL) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            UpdatePhase.DOWNLOADING -> {
                // Falling back to 1 keeps the divisor nonzero when no manifest is present. For
                // example, 5,242,880 of 10,485,760 bytes gives 0.5 and shows 50%, and coerceIn
                // keeps an overshoot at 1.
                val total = update.manifest?.bytes ?: 1L
                val progress = (update.downloadedBytes.toFloat() / total).coerceIn(0f, 1f)
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.fillMaxWidth(),
                    color = ink,
                    trackColor = teal,
                )
                Text(
                    "已下载 ${(progress * 100).toInt()}%",
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                )
                Text(
                    "${sizeLabel(update.downloadedBytes)} / ${sizeLabel(total)}",
                    style = MaterialTheme.typography.bodyMedium,
                )
                ActionButton(
                    "取消下载",
                    onClick = { onAction(UpdateAction.CANCEL) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            UpdatePhase.READY -> {
                Text("下载完成，安装前将再次校验。")
                // The hint explains why installing is blocked; it appears only when installAllowed
                // is false.
                if (!state.installAllowed) {
                    Text("请先结束会话、保存草稿并完成清理，再安装。", color = muted)
                }
                // Installing needs both installAllowed and the app being in the foreground, while
                // re-downloading below has no such condition.
                ActionButton(
                    "安装更新",
                    onClick = { onAction(UpdateAction.INSTALL) },
                    enabled = state.installAllowed && state.foreground,
                    primary = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                ActionButton(
                    "重新下载",
                    onClick = { onAction(UpdateAction.DOWNLOAD) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            UpdatePhase.AVAILABLE -> {
                ActionButton(
                    "下载更新",
                    onClick = { onAction(UpdateAction.DOWNLOAD) },
                    primary = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            UpdatePhase.ERROR -> {
                // A known manifest means the failure can be retried as a download; without one the
                // only option is checking again.
                val canRetryDownload = update.manifest != null
                ActionButton(
                    if (canRetryDownload) "重新下载" else "重新检查",
                    onClick = { onAction(if (canRetryDownload) UpdateAction.DOWNLOAD else UpdateAction.CHECK) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            // IDLE adds no phase button; the shared check button below covers it.
            UpdatePhase.IDLE -> Unit
        }

        // Without a manifest the error branch already offers a re-check.
        val terminalOrReady = update.phase !in setOf(
            UpdatePhase.CHECKING,
            UpdatePhase.DOWNLOADING,
        )
        // The check button shows in IDLE, AVAILABLE, READY, and in ERROR when a manifest exists,
        // and is hidden while checking or downloading.
        if (terminalOrReady && (update.phase != UpdatePhase.ERROR || update.manifest != null)) {
            ActionButton(
                "检查更新",
                onClick = { onAction(UpdateAction.CHECK) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

@Composable
private fun UpdateDetails(manifest: UpdateManifest) {
    Text("发现新版本 ${manifest.version}", style = MaterialTheme.typography.titleMedium)
    Text(
        "安装包大小：${sizeLabel(manifest.bytes)}",
        color = muted,
        style = MaterialTheme.typography.bodyMedium,
    )
    // Each note becomes its own bullet line; an empty list adds nothing.
    manifest.releaseNotes.forEach { note ->
        Text("• $note", style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
internal fun UpdatePrompt(
    state: UpdateUiState,
    onAction: (UpdateAction) -> Unit,
) {
    // The dialog appears only when the prompt flag is set and a manifest exists; either missing
    // emits nothing.
    if (!state.showPrompt) return
    val manifest = state.update.manifest ?: return
    // Dismissing by tapping outside, pressing back or choosing later all send DISMISS; only the
    // confirm button sends DOWNLOAD.
    AlertDialog(
        onDismissRequest = { onAction(UpdateAction.DISMISS) },
        title = { Text("发现新版本") },
        text = {
            Column(
                Modifier
                    .heightIn(max = 360.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                UpdateDetails(manifest)
                Text("点击后才会下载，下载完成后可到设置页安装。", color = muted)
            }
        },
        confirmButton = {
            TextButton({ onAction(UpdateAction.DOWNLOAD) }) { Text("下载更新") }
        },
        dismissButton = {
            TextButton({ onAction(UpdateAction.DISMISS) }) { Text("稍后") }
        },
    )
}

/**
 * Divides by 1024 twice and keeps one decimal; Locale.ROOT keeps a dot separator on every device,
 * so 1,572,864 bytes reads 1.5 MB.
 */
private fun sizeLabel(bytes: Long): String =
    String.format(java.util.Locale.ROOT, "%.1f MB", bytes / 1024.0 / 1024.0)
