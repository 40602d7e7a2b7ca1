@file:JvmMultifileClass
@file:JvmName("NotebookAppKt")

package cn.dravitro.route.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import cn.dravitro.route.account.AccountAction
import cn.dravitro.route.data.TrackEntity
import cn.dravitro.route.ui.components.ActionButton
import cn.dravitro.route.ui.theme.NotebookTheme
import cn.dravitro.route.ui.theme.Paper
import cn.dravitro.route.ui.theme.ink
import cn.dravitro.route.ui.theme.muted
import cn.dravitro.route.ui.theme.paper
import cn.dravitro.route.ui.theme.yellow
import cn.dravitro.route.update.updateSessionSafe
import java.util.Locale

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

// Draws a labelled stepper row with minus and plus buttons.
@Composable private fun Stepper(label:String,value:String,less:Boolean,more:Boolean,enabled:Boolean,minus:()->Unit,plus:()->Unit){Column(verticalArrangement=Arrangement.spacedBy(8.dp)){Text(label,color=muted,style=MaterialTheme.typography.bodyMedium);Row(horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.CenterVertically){ActionButton("−",Modifier.widthIn(min=48.dp).semantics{contentDescription="减少$label"},enabled=less&&enabled,onClick=minus);Text(value,Modifier.weight(1f),style=MaterialTheme.typography.titleLarge);ActionButton("＋",Modifier.widthIn(min=48.dp).semantics{contentDescription="增加$label"},enabled=more&&enabled,onClick=plus)}}}
