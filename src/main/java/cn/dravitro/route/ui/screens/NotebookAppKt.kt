@file:JvmName("NotebookAppKt")

package cn.dravitro.route.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.dravitro.route.account.AccountAction
import cn.dravitro.route.data.TrackEntity
import cn.dravitro.route.ui.theme.NotebookTheme
import cn.dravitro.route.ui.theme.Paper
import cn.dravitro.route.update.updateSessionSafe

// Root screen: keeps its remembered state, shows the guide or account panel when due,
// handles back, and lays out the scaffold with its dialogs.
@Composable
fun NotebookApp(
    state: NotebookState,
    onAction: (UiAction) -> Unit,
    initialTab: Int = 0,
    onUpdateAction: (UpdateAction) -> Unit = {},
    guideVisible: Boolean = false,
    onGuideClose: () -> Unit = {},
    onAccountAction: (AccountAction) -> Unit = {},
) {
    // rememberSaveable keeps the tab across configuration changes, so initialTab only applies on
    // the first composition.
    var tab by rememberSaveable { mutableIntStateOf(initialTab) }
    val pageScroll = rememberScrollState()
    // Jump back to the top whenever the page or the recording phase changes.
    LaunchedEffect(tab, state.session.active, state.session.preparing, state.session.draft != null) {
        pageScroll.scrollTo(0)
    }
    var preview by rememberSaveable { mutableStateOf(false) }
    var librarySchool by rememberSaveable { mutableStateOf<String?>(null) }
    var name by rememberSaveable { mutableStateOf("") }
    // Dialog flags use plain remember, so open dialogs are dropped when the activity is recreated,
    // while tab, preview, librarySchool and name survive.
    var balloon by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf<TrackEntity?>(null) }
    var deleting by remember { mutableStateOf<TrackEntity?>(null) }
    var discarding by remember { mutableStateOf(false) }
    var gapWarning by remember { mutableStateOf(false) }
    val guideState = rememberSaveableStateHolder()
    // The guide is checked before the account panel, so it wins when both are due. Both return
    // early, which means the notebook BackHandler below is never registered while either is shown.
    if (guideVisible && !state.busy && updateSessionSafe(state.session)) {
        guideState.SaveableStateProvider("guide") {
            GuideUi(state, onAction = onAction) {
                // Dropping the saved "guide" state on close makes the next opening start fresh
                // instead of restoring old guide state.
                guideState.removeState("guide")
                onGuideClose()
            }
        }
        return
    }
    // Account page takes over the whole panel while visible and session is safe.
    if (state.account.visible && !state.busy && updateSessionSafe(state.session)) {
        AccountUi(state.account, state.missing.isEmpty(), onAccountAction)
        return
    }

    // Back first closes the preview, then returns to the first tab.
    val notebookBack = tab != 0 || preview
    BackHandler(enabled = notebookBack) {
        when {
            // Preview is checked before the tab, so one back press closes the preview and a second
            // returns to the map tab.
            preview -> preview = false
            else -> tab = 0
        }
    }

    NotebookTheme {
        Scaffold(
            containerColor = Paper,
            contentWindowInsets = WindowInsets.safeDrawing,
            bottomBar = {
                Row(Modifier.fillMaxWidth()) {
                    // The tab buttons are disabled during preview, so only the toggle button can
                    // leave it.
                    TextButton(enabled = !preview, onClick = { preview = false; tab = 0 }) { Text("地图") }
                    TextButton(enabled = !preview, onClick = { preview = false; tab = 1 }) { Text("数据") }
                    TextButton(onClick = { preview = !preview }) { Text(if (preview) "地图" else "预览") }
                }
            },
        ) { pad ->
            if (preview) {
                // Closing the preview from inside lands on the data tab, not on the tab that was
                // open before.
                PreviewUi(state, pad) {
                    preview = false
                    tab = 1
                }
            } else {
                Column(Modifier.fillMaxSize().padding(pad).padding(horizontal = 20.dp).verticalScroll(pageScroll)) {
                    if (tab == 0) {
                        BrandHeaderCard(state, onAction, onOpenSchoolPicker = { balloon = true })
                        Spacer(Modifier.height(12.dp))
                        // The order matters: the startup gate outranks everything, and an active
                        // recording is shown even while busy.
                        if (requiresStartupGate(state)) {
                            StartupGateUi(state, onAction, modifier = Modifier.weight(1f))
                        } else if (state.session.active) {
                            RecordingUi(
                                state, onAction, showHeader = false,
                                onDiscard = { discarding = true }, onContinueGap = { gapWarning = true },
                            )
                        } else if (state.busy) {
                            Busy()
                        } else {
                            BeforeUi(state, onAction, showHeader = false, onOpenTracks = { tab = 1 })
                        }
                    } else {
                        // Each callback that navigates or opens another panel also closes the
                        // school picker so it cannot stay open over the new view.
                        TracksUi(state, onAction, librarySchool = librarySchool, onToggleSchoolPicker = { balloon = true }, onOpenSchoolTeamPick = { id ->
                            onAction(UiAction.SelectSchool(id))
                            balloon = false
                        }, onUploadOpenChange = { on ->
                            if (on) balloon = false
                        }, onOpenTeamRun = { id ->
                            balloon = false
                            preview = false
                            tab = 0
                            onAction(UiAction.SelectSchoolTeamRun(id))
                        }, onRename = { renaming = it }, onDelete = { deleting = it }, onDrawBlank = { balloon = false })
                    }
                }

            }

            renaming?.let { track ->
                AlertDialog(
                    onDismissRequest = { renaming = null },
                    confirmButton = {
                        TextButton(onClick = {
                            if (name.isNotBlank()) {
                                // A blank name leaves the dialog open with nothing sent.
                                onAction(UiAction.Rename(track.id, name))
                                renaming = null
                            }
                        }) { Text("保存") }
                    },
                    dismissButton = { TextButton(onClick = { renaming = null }) { Text("取消") } },
                    title = { Text("重命名轨迹") },
                    text = { OutlinedTextField(value = name, onValueChange = { v -> name = v }, label = { Text("轨迹名称") }, singleLine = true) },
                )
            }
        }

        if (balloon) {
            AlertDialog(
                onDismissRequest = { balloon = false },
                confirmButton = { TextButton(onClick = { balloon = false }) { Text("好") } },
                title = { Text("选择学校", style = MaterialTheme.typography.titleMedium) },
                text = {
                    Column {
                        // Picking a school filters the library and switches to the data tab.
                        state.teams.forEach { team ->
                            TextButton(onClick = {
                                librarySchool = team.teamCode
                                tab = 1
                                balloon = false
                            }) {
                                Text(team.displaySchoolName)
                            }
                        }
                    }
                },
            )
        }

        UpdatePrompt(state.updateUi, onUpdateAction)

        if (deleting != null) {
            Confirm("删除这条轨迹？", "“${deleting?.name}”删除后无法恢复。", { deleting = null }) {
                // The id is read before deleting is cleared, so the action still targets the
                // confirmed track.
                deleting?.let { onAction(UiAction.Delete(it.id)) }
                deleting = null
            }
        }
        if (discarding) Confirm("丢弃未保存的录制？", "草稿会立即丢失，无法恢复。", { discarding = false }) { onAction(UiAction.Discard); discarding = false }
        if (gapWarning) Confirm("继续越过轨迹缺口？", "缺口中保持上一位置，不补点、不增加距离；到下一段原始时间后继续。", { gapWarning = false }) { onAction(UiAction.ContinueGap); gapWarning = false }
    }
}
