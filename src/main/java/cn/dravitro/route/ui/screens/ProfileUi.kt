/*
 * Shows a profile form for nickname and school that is either dismissable or, when forced, must be
 * filled before leaving. Edits live in local state seeded from the initial values, and saving
 * hands the raw text to onSave. The caller drives progress and errors through busy and message.
 */
package cn.dravitro.route.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import cn.dravitro.route.ui.components.ActionButton
import cn.dravitro.route.ui.components.PaperCard
import cn.dravitro.route.ui.components.ruledPaper
import cn.dravitro.route.ui.theme.NotebookTheme
import cn.dravitro.route.ui.theme.coral
import cn.dravitro.route.ui.theme.errorInk
import cn.dravitro.route.ui.theme.muted
import cn.dravitro.route.ui.theme.paper

@Composable
fun ProfileFormUi(
    title: String, forced: Boolean, initialNickname: String, initialSchool: String,
    busy: Boolean, message: String?, onSave: (String, String) -> Unit, onClose: () -> Unit = {}
) {
    // remember has no keys, so the initial values are read only on first composition and later
    // changes to initialNickname or initialSchool do not reset what the user typed.
    var nickname by remember { mutableStateOf(initialNickname) }
    var school by remember { mutableStateOf(initialSchool) }
    // When forced, this handler is disabled and back presses fall through to outer handlers or the
    // default behaviour.
    BackHandler(enabled = !forced, onBack = onClose)
    NotebookTheme {
        Scaffold(containerColor = paper, contentWindowInsets = WindowInsets.safeDrawing) { padding ->
            Column(
                Modifier.fillMaxSize().padding(padding).ruledPaper().verticalScroll(rememberScrollState()).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                    // The close button appears only when not forced, matching the back handler's
                    // enabled state.
                    if (!forced) TextButton(onClick = onClose) { Text("关闭") }
                }
                if (forced) Text("首次登录请填写昵称与学校，之后可在个人中心随时修改。", color = muted)
                // A polite live region lets screen readers announce the saving notice without
                // interrupting.
                if (busy) Text("正在保存，请稍候…", Modifier.semantics { liveRegion = LiveRegionMode.Polite })
                // A null message shows no card; any non-null text, even empty, renders the coral
                // card and is announced politely.
                message?.let { PaperCard(accent = coral) { Text(it, Modifier.semantics { liveRegion = LiveRegionMode.Polite }, color = errorInk) } }
                // take(30) also truncates pasted text, so a 35-character paste keeps only its
                // first 30 characters.
                OutlinedTextField(nickname, { nickname = it.take(30) }, Modifier.fillMaxWidth().testTag("profile-nickname"), singleLine = true, enabled = !busy, label = { Text("昵称") })
                OutlinedTextField(school, { school = it.take(50) }, Modifier.fillMaxWidth().testTag("profile-school"), singleLine = true, enabled = !busy, label = { Text("学校") }, placeholder = { Text("请输入学校名称") })
                // Save is enabled only when not busy and both fields have non-blank text, so "  "
                // keeps it disabled, yet onSave receives the untrimmed values.
                ActionButton("保存", Modifier.fillMaxWidth(), !busy && nickname.trim().isNotEmpty() && school.trim().isNotEmpty(), true, onClick = { onSave(nickname, school) })
            }
        }
    }
}
