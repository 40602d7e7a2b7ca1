/*
 * Renders the app's root notebook screen and the tab pages it hosts. NotebookApp owns the tab,
 * preview, school filter and dialog flags, and passes some of them to child pages as state objects
 * so those pages can switch tabs or open the preview. The guide or the account panel can replace
 * everything else. Otherwise a scaffold shows one of four pages, chosen by the tab index. User
 * intents leave as UiAction values through onAction, and destructive ones pass through a Confirm
 * dialog first.
 */
@file:JvmMultifileClass
@file:JvmName("NotebookAppKt")

package cn.dravitro.route.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import cn.dravitro.route.account.AccountAction
import cn.dravitro.route.data.TrackEntity
import cn.dravitro.route.runtime.SessionPhase
import cn.dravitro.route.ui.components.ActionButton
import cn.dravitro.route.ui.components.PaperCard
import cn.dravitro.route.ui.components.SectionHeading
import cn.dravitro.route.ui.theme.NotebookTheme
import cn.dravitro.route.ui.theme.Paper
import cn.dravitro.route.ui.theme.coral
import cn.dravitro.route.ui.theme.ink
import cn.dravitro.route.ui.theme.muted
import cn.dravitro.route.ui.theme.paper
import cn.dravitro.route.ui.theme.teal
import cn.dravitro.route.ui.theme.yellow
import cn.dravitro.route.update.updateSessionSafe
import java.util.Locale

// Root screen: keeps its remembered state, shows the guide or account panel when due,
// handles back, and lays out the scaffold with its dialogs.
@Composable
internal fun NotebookApp(
    state: NotebookState,
    onAction: (UiAction) -> Unit,
    initialTab: Int = 0,
    onUpdateAction: (UpdateAction) -> Unit = {},
    guideVisible: Boolean = false,
    onGuideClose: () -> Unit = {},
    onAccountAction: (AccountAction) -> Unit = {},
) {
    // The state object itself is passed to NotebookTabs, BeforeUi and TracksUi so they can change
    // the tab; initialTab is read only when no saved value exists.
    val tabState = rememberSaveable { mutableIntStateOf(initialTab) }
    var tab by tabState
    // The preview column and every tab column share this one scroll state, so the reset below
    // applies to all of them.
    val pageScroll = rememberScrollState()
    // Jump back to the top whenever the page or the recording phase changes.
    LaunchedEffect(tab, state.session.active, state.session.preparing, state.session.draft != null) {
        // The effect restarts when any key changes; because the last key is draft != null, a draft
        // appearing or vanishing resets scroll but edits to an existing draft do not.
        pageScroll.scrollTo(0)
    }
    // Like tabState, the state object is passed down so the library tab can open the preview after
    // selecting a route.
    val previewState = rememberSaveable { mutableStateOf(false) }
    var preview by previewState
    // Null means no filter, so every school is listed in the library tab.
    var librarySchool by rememberSaveable { mutableStateOf<String?>(null) }
    // These values are declared before the early returns below, so they keep their slots and
    // values while the guide or account panel is showing.
    val name = rememberSaveable { mutableStateOf("") }
    // Plain remember, unlike the saveable values above, so these dialog flags and targets reset if
    // the activity is recreated.
    var schoolPicker by remember { mutableStateOf(false) }
    val renaming = remember { mutableStateOf<TrackEntity?>(null) }
    val deletingState = remember { mutableStateOf<TrackEntity?>(null) }
    var deleting by deletingState
    var discarding by remember { mutableStateOf(false) }
    var gapWarning by remember { mutableStateOf(false) }
    // Holds the guide's saveable state under the key "guide" while it is visible; removing the key
    // on close makes the next opening start fresh.
    val guideState = rememberSaveableStateHolder()
    // Guide and account panel both require the app not to be busy and updateSessionSafe to pass;
    // otherwise the normal notebook is shown even if they were requested.
    if (guideVisible && !state.busy && updateSessionSafe(state.session)) {
        guideState.SaveableStateProvider("guide") {
            GuideUi(state, onAction = onAction) {
                guideState.removeState("guide")
                onGuideClose()
            }
        }
        // Returning here skips the BackHandler, the theme and all dialogs below for this
        // composition.
        return
    }
    // Account page takes over the whole panel while visible and session is safe.
    if (state.account.visible && !state.busy && updateSessionSafe(state.session)) {
        // The second argument is true only when nothing is reported missing.
        AccountUi(state.account, state.missing.isEmpty(), onAccountAction)
        return
    }

    // Back first closes the preview, then returns to the first tab.
    val notebookBack = tab != 0 || preview
    BackHandler(enabled = notebookBack) {
        // Preview is checked first because opening a route from the library sets tab 0 and preview
        // together; the first back press closes the preview and leaves the user on tab 0.
        when {
            preview -> preview = false
            else -> tab = 0
        }
    }

    NotebookTheme {
        Scaffold(
            containerColor = Paper,
            contentWindowInsets = WindowInsets.safeDrawing,
            // Choosing any tab also leaves the preview.
            bottomBar = { NotebookTabs(tabState, previewState)() },
        ) { pad ->
            if (preview) {
                // The preview gets 20 dp on all sides, while the tab pages use only horizontal
                // padding plus 16 dp between items.
                Column(Modifier.fillMaxSize().padding(pad).padding(20.dp).verticalScroll(pageScroll)) {
                    RouteSheet(state, preview = true)
                }
            } else {
                Column(Modifier.fillMaxSize().padding(pad).padding(horizontal = 20.dp).verticalScroll(pageScroll), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    if (tab == 0) {
                        // A running, preparing or unrecovered session is shown even while busy.
                        if (state.session.active || state.session.preparing || state.session.phase == SessionPhase.RECOVERY_REQUIRED) {
                            // The gap callback only raises the warning flag; ContinueGap is sent
                            // only after the dialog at the bottom is confirmed.
                            RuntimeCard(state, onAction, gap = { gapWarning = true })
                        } else {
                            // onDiscard opens the discard confirmation instead of discarding
                            // directly.
                            BeforeUi(state, onAction, tabState, onDiscard = { discarding = true })
                        }
                    } else if (tab == 1) {
                        // Renaming is edited inside the track's card.
                        TracksUi(state, onAction, librarySchool = librarySchool, onToggleSchoolPicker = { schoolPicker = true }, tabState, previewState, name, renaming, deletingState)
                    } else if (tab == 2) {
                        // playing is true only in the PLAYING phase, not while preparing or
                        // recovering.
                        DevicesScreen(state.helper, onAction, playing = state.session.phase == SessionPhase.PLAYING)
                    } else {
                        // Any index other than 0, 1 or 2 lands here, so for example tab 3 shows
                        // settings.
                        SettingsScreen(state, onAction, onUpdateAction)
                    }
                }

            }
        }

        // The confirm button only closes the dialog and leaves the current filter unchanged.
        if (schoolPicker) {
            AlertDialog(
                onDismissRequest = { schoolPicker = false },
                confirmButton = { TextButton(onClick = { schoolPicker = false }) { Text("好") } },
                title = { Text("选择学校", style = MaterialTheme.typography.titleMedium) },
                text = {
                    Column {
                        // Picking a school filters the library and switches to the library tab.
                        state.schools.forEach { school ->
                            TextButton(onClick = {
                                librarySchool = school.id
                                tab = 1
                                schoolPicker = false
                            }) {
                                // Each tap sets the filter, moves to the library and closes the
                                // dialog in one step.
                                Text(school.name)
                            }
                        }
                    }
                },
            )
        }

        // Composed on every pass inside the theme, after the scaffold, so any dialog it shows sits
        // above the page.
        UpdatePrompt(state.updateUi, onUpdateAction)

        if (deleting != null) {
            // The dismiss lambda clears the target without sending anything, and the body text
            // shows the track's name.
            Confirm("删除这条轨迹？", "“${deleting?.name}”删除后无法恢复。", { deleting = null }) {
                // The target is read again with let, so Delete is sent only if it is still set,
                // and it is cleared afterwards in either case.
                deleting?.let { onAction(UiAction.Delete(it.id)) }
                deleting = null
            }
        }
        // Discarding the draft happens only on confirm; cancel just lowers the flag.
        if (discarding) Confirm("丢弃未保存的录制？", "草稿会立即丢失，无法恢复。", { discarding = false }) { onAction(UiAction.Discard); discarding = false }
        if (gapWarning) Confirm("继续越过轨迹缺口？", "缺口中保持上一位置，不补点、不增加距离；到下一段原始时间后继续。", { gapWarning = false }) { onAction(UiAction.ContinueGap); gapWarning = false }
    }
}

/**
 * Minutes are whole minutes and seconds are zero-padded, e.g. 375 gives "6:15" and 3600 gives
 * "60:00"; Locale.ROOT keeps the digits ASCII whatever the device locale.
 */
fun paceLabel(seconds: Int): String = String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60)

// Hand-drawn icon for a tab; the selected tab gets a yellow disc behind it.
@Composable
internal fun TabMark(index: Int, selected: Boolean) {
    // The 2 dp padding leaves an 18 dp drawing area, and all shapes are placed as fractions of its
    // width and height.
    Canvas(modifier = Modifier.size(22.dp).padding(2.dp)) {
        val w=size.width; val h=size.height
        val ink = ink; val stroke = Stroke(1.7.dp.toPx())
        // The radius is 0.58 of the width, more than half, so the disc extends slightly past the
        // drawing area around the icon.
        if (selected) drawCircle(yellow, radius=w*.58f, center=Offset(w/2,h/2))
        // Indexes 0–2 get their own shapes; any other index draws three horizontal lines with
        // knobs, the middle knob at 70% of the width and the others at 30%. Each knob is filled
        // with paper before its ink outline, so the line does not show through it.
        when(index) {
            0 -> { drawCircle(ink, radius=w*.35f, style=stroke); drawLine(ink,Offset(w*.38f,h*.68f),Offset(w*.66f,h*.30f),2.dp.toPx()) }
            1 -> { drawRect(ink, topLeft=Offset(w*.12f,0f), size=Size(w*.80f,h), style=stroke); drawLine(ink,Offset(w*.32f,0f),Offset(w*.32f,h),2.dp.toPx()) }
            2 -> { drawRoundRect(ink, topLeft=Offset.Zero, cornerRadius=androidx.compose.ui.geometry.CornerRadius(3.dp.toPx()), style=stroke); drawCircle(ink,2.dp.toPx(),Offset(w/2,h*.75f)) }
            else -> repeat(3){i->val y=h*(.2f+i*.3f); drawLine(ink,Offset(0f,y),Offset(w,y),1.5.dp.toPx()); drawCircle(paper,3.dp.toPx(),Offset(w*if(i==1).7f else .3f,y)); drawCircle(ink,3.dp.toPx(),Offset(w*if(i==1).7f else .3f,y),style=stroke) }
        }
    }
}

/**
 * Cancel and tapping outside both call dismiss; the confirm callback must lower its own flag, as
 * every caller above does.
 */
@Composable
private fun Confirm(title: String, body: String, dismiss: () -> Unit, confirm: () -> Unit) = AlertDialog(onDismissRequest=dismiss, confirmButton={TextButton(confirm){Text("确定")}}, dismissButton={TextButton(dismiss){Text("取消")}}, title={Text(title)}, text={Text(body)})

// Draws a labelled stepper row with minus and plus buttons.
@Composable private fun Stepper(label:String,value:String,less:Boolean,more:Boolean,enabled:Boolean,minus:()->Unit,plus:()->Unit){Column(verticalArrangement=Arrangement.spacedBy(8.dp)){Text(label,color=muted,style=MaterialTheme.typography.bodyMedium);Row(horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.CenterVertically){ActionButton("−",Modifier.widthIn(min=48.dp).semantics{contentDescription="减少$label"},enabled=less&&enabled,onClick=minus);Text(value,Modifier.weight(1f),style=MaterialTheme.typography.titleLarge);ActionButton("＋",Modifier.widthIn(min=48.dp).semantics{contentDescription="增加$label"},enabled=more&&enabled,onClick=plus)}}}

// Start tab before a session: error, route choice, pace and laps, readiness, start and the draft.
@Composable
private fun BeforeUi(state: NotebookState, onAction: (UiAction) -> Unit, tab: MutableIntState, onDiscard: () -> Unit) {
    val prefs = state.preferences
    // The error card is shown above everything else on this page whenever state.error is set.
    state.error?.let { error -> PaperCard(Modifier.fillMaxWidth(), accent = coral) { with(ErrorCardContent(error, onAction)) { invoke() } } }
    if (state.session.message.isNotBlank()) Text(state.session.message, color = muted, style = MaterialTheme.typography.bodyMedium)
    // The draft card appears only while a draft exists, so the start tab shows the save-or-discard
    // choice before a new run.
    state.session.draft?.let { draft ->
        var draftName by rememberSaveable { mutableStateOf(draft.name) }
        PaperCard(Modifier.fillMaxWidth(), accent = coral) {
            Text("录制草稿尚未保存", style = MaterialTheme.typography.titleMedium)
            // Input longer than 60 characters, typed or pasted, is cut to its first 60.
            OutlinedTextField(draftName, { draftName = it.take(60) }, Modifier.fillMaxWidth(), enabled = !state.busy, label = { Text("轨迹名称") }, singleLine = true)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Save needs a non-blank name and sends it trimmed, so "  Run  " is saved as
                // "Run".
                ActionButton("保存", Modifier.weight(1f), enabled = draftName.isNotBlank() && !state.busy, primary = true) { onAction(UiAction.Save(draftName.trim())) }
                ActionButton("丢弃", Modifier.weight(1f), enabled = !state.busy, onClick = onDiscard)
            }
        }
    }
    // The route choice gets the tab state so it can move the user to another tab.
    PaperCard(Modifier.fillMaxWidth(), accent = yellow) { with(RouteChoiceContent(state, onAction, tab)) { invoke() } }
    RouteSheet(state, preview = false)
    PaperCard(Modifier.fillMaxWidth(), accent = teal) {
        // Pace moves in 15 s steps within 1:00–60:00 per km, laps within 1–100.
        Stepper("配速（每公里）", paceLabel(prefs.paceSecondsPerKm), prefs.paceSecondsPerKm > 60, prefs.paceSecondsPerKm < 3600, !state.locked,
            { onAction(UiAction.Options((prefs.paceSecondsPerKm - 15).coerceAtLeast(60), prefs.laps)) },
            { onAction(UiAction.Options((prefs.paceSecondsPerKm + 15).coerceAtMost(3600), prefs.laps)) })
        // Laps are not clamped in code; the 1–100 range holds only because the buttons are
        // disabled at the ends.
        Stepper("圈数", "${prefs.laps} 圈", prefs.laps > 1, prefs.laps < 100, !state.locked,
            { onAction(UiAction.Options(prefs.paceSecondsPerKm, prefs.laps - 1)) },
            { onAction(UiAction.Options(prefs.paceSecondsPerKm, prefs.laps + 1)) })
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("个人轨迹按配速回放", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            // Paced mode cannot be changed while locked or while an unsaved draft exists.
            Switch(prefs.pacedMode, { onAction(UiAction.PacedMode(it)) }, Modifier.semantics { contentDescription = "个人轨迹按配速回放" }, enabled = !state.locked && state.session.draft == null)
        }
    }
    PaperCard(Modifier.fillMaxWidth(), accent = yellow) {
        ReadinessCard(state)
        // Re-checking only needs the app not to be busy, while starting needs it unlocked and
        // nothing missing.
        ActionButton("重新检查", Modifier.fillMaxWidth(), enabled = !state.busy) { onAction(UiAction.RefreshReadiness) }
        // The "start" tag lets UI tests find this button.
        ActionButton("开始回放", Modifier.fillMaxWidth().testTag("start"), enabled = !state.locked && state.missing.isEmpty(), primary = true) { onAction(UiAction.Start) }
    }
}

// Library tab: school routes (filtered by the picked school), personal tracks, imports and recording.
@Composable
private fun TracksUi(
    state: NotebookState,
    onAction: (UiAction) -> Unit,
    librarySchool: String?,
    onToggleSchoolPicker: () -> Unit,
    tab: MutableIntState,
    preview: MutableState<Boolean>,
    name: MutableState<String>,
    rename: MutableState<TrackEntity?>,
    delete: MutableState<TrackEntity?>,
) {
    SectionHeading("02", "路线与轨迹", "学校路线、自己的录制与导入。")
    ActionButton("选择学校", Modifier.fillMaxWidth(), onClick = onToggleSchoolPicker)
    // With no filter every school is listed; otherwise only the one whose id matches.
    state.schools.filter { librarySchool == null || it.id == librarySchool }.forEach { school ->
        PaperCard(Modifier.fillMaxWidth(), accent = yellow) {
            Text(school.name, style = MaterialTheme.typography.titleLarge)
            Text(school.campus, color = muted, style = MaterialTheme.typography.bodyMedium)
            school.routes.forEach { route ->
                ActionButton(route.name, Modifier.fillMaxWidth(), enabled = !state.locked, primary = route.id == state.preferences.routeId) {
                    // After selecting, the user is sent to the start tab with the preview open, so
                    // the first back press closes the preview.
                    onAction(UiAction.Select(school.id, route.id))
                    tab.intValue = 0
                    preview.value = true
                }
            }
        }
    }
    // Personal tracks are all listed; the school filter does not apply to them.
    state.tracks.forEach { track ->
        PaperCard(Modifier.fillMaxWidth()) { TrackCardContent(track, state, onAction, tab, preview, name, rename, delete) }
    }
    PaperCard(Modifier.fillMaxWidth(), accent = coral) {
        // Recording also gets the tab state, so it can switch pages.
        with(RecordTrackContent(state, onAction, tab)) { invoke() }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The flag selects the format: false asks for a JSON import, true for GPX.
            ActionButton("导入 JSON", Modifier.weight(1f), enabled = !state.locked) { onAction(UiAction.Import(false)) }
            ActionButton("导入 GPX", Modifier.weight(1f), enabled = !state.locked) { onAction(UiAction.Import(true)) }
        }
    }
}
