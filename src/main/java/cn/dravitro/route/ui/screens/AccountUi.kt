/*
 * Builds the account screen from an AccountState and reports every user choice back through
 * onAction, without changing the state itself. Typed email, code, consent and the open legal title
 * are kept in remembered holders here and shared with the sign-in and deletion sections. A
 * once-per-second clock turns the retry timestamps into countdowns. While a legal title is set,
 * the column shows only that text and returns early. Otherwise it shows either the sign-in or the
 * signed-in section, with the logout and deletion controls below.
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.dravitro.route.account.AccountAction
import cn.dravitro.route.account.AccountController
import cn.dravitro.route.account.AccountState
import cn.dravitro.route.ui.components.ActionButton
import cn.dravitro.route.ui.components.PaperCard
import cn.dravitro.route.ui.theme.NotebookTheme
import cn.dravitro.route.ui.theme.coral
import cn.dravitro.route.ui.theme.ink
import cn.dravitro.route.ui.theme.inkSoft
import cn.dravitro.route.ui.theme.paper
import cn.dravitro.route.ui.theme.pencilRed
import kotlinx.coroutines.delay

/**
 * Privacy text, shown when the open legal title is "隐私说明".
 */
private const val ACCOUNT_PRIVACY = "发送验证码前，邮箱仅在本机内存中输入；勾选同意并点击发送后，邮箱、验证码用途、说明版本发送至 accounts.example 的独立账号服务，验证码经邮件发送。验证时上传邮箱与验证码。服务器保存随机账号ID、规范化邮箱、创建时间、同意版本与试用时间；验证码和登录令牌保存为不可直接还原的摘要。验证码十分钟有效，登录令牌三十天固定有效；服务还使用IP进行限流。\n\n本地路线、坐标、蓝牙数据、学校点位和设备指纹不会通过账号功能上传。账号服务不读取主站用户、Cookie、密码或登录状态。手机登录令牌通过 AndroidKeyStore 的 AES-GCM 加密保存在本应用私有且不备份的目录，不保存验证码，不把邮箱或令牌加入诊断导出。\n\n你可以在账号页退出本机、退出全部设备或用专用验证码注销。注销删除服务器账号、验证码、登录及试用记录，本地路线与首次引导记录保留。网络失败时本机凭据会保留以便重试；无法确认服务器撤销时会明确说明。卸载或清除应用数据会删除本地内容，不等于注销服务器账号。"
/**
 * Terms text, shown for any other non-empty legal title.
 */
private const val ACCOUNT_TERMS = "轨迹助手账号与网站主站账号独立。首次用邮箱验证码验证即注册，后续验证即登录。验证码十分钟有效，请勿转发；登录保持最多三十天，可退出本机或全部设备。注销须重新验证专用验证码，会删除服务器账号、验证码、登录与试用记录，无法撤回；本地路线及首次引导记录保留。\n\n不登录也可浏览、完成引导和使用当前免费内测功能。账号失效不会中断本机会话。内测期间不消耗试用天数；七天试用须服务器开放后主动领取，重复领取不会延长。设备检查不保证任何第三方应用接受模拟位置。\n\n9.9元/30天与29.9元/120天仅为尚未上线的方案，不产生订单、不收款、不自动续费。正式收费或条款变更将另行告知。若无法联网撤销登录，可明确选择仅退出本机；服务器登录仍可能有效。"

@Composable
fun AccountUi(
    state: AccountState, localReady: Boolean, onAction: (AccountAction) -> Unit
) {
    // Email and consent holders have no keys, so they keep their values across recompositions.
    val emailState = remember { mutableStateOf("") }
    // Keyed on inputEpoch and deletion, so the typed code is cleared whenever either changes; for
    // example, entering deletion mode discards a half-typed sign-in code.
    val codeState = remember(state.inputEpoch, state.deletion) { mutableStateOf("") }
    val consentState = remember { mutableStateOf(false) }
    // Empty while no legal text is open; otherwise the title of the open one.
    val legalState = remember { mutableStateOf("") }
    // legalState is also passed to SignInContent, so that section can open a legal text that this
    // delegate then sees.
    var legal by legalState
    // Drives both countdowns; it is refreshed once a second rather than read on every
    // recomposition.
    var clock by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keying on both timestamps restarts the loop, so the clock updates at once when a new
    // cooldown is set. The loop is cancelled when this composable leaves composition.
    LaunchedEffect(state.retryAtMillis, state.deleteRetryAtMillis) {
        while (true) { clock = System.currentTimeMillis(); delay(1000L) }
    }
    // Back closes an open legal text first and only closes the screen when none is open.
    BackHandler { if (legal.isNotEmpty()) legal = "" else onAction(AccountAction.Close) }
    val policy = state.policy
    // Both versions must equal LEGAL_VERSION. Any other version, or a missing
    // policy, disables consent and sending.
    val policySupported = policy != null && policy.termsVersion == AccountController.LEGAL_VERSION && policy.privacyVersion == AccountController.LEGAL_VERSION
    // Gates the sign-in actions: a request in flight, a missing policy, a disabled account service
    // or an unsupported version each turn it off.
    val actionEnabled = !state.busy && policy != null && policy.accountEnabled && policySupported
    // Remaining cooldown in whole seconds, rounded up
    val waitSeconds = ((state.retryAtMillis - clock + 999L) / 1000L).coerceAtLeast(0L)
    // Same rounding for the deletion cooldown, which is passed to DeleteAccountContent.
    val deleteSeconds = ((state.deleteRetryAtMillis - clock + 999L) / 1000L).coerceAtLeast(0L)
    // Read once, so the null checks below and the non-null value given to SignedInContent come
    // from the same snapshot.
    val profile = state.profile
    NotebookTheme {
        // Scaffold padding keeps content inside the safe-drawing insets; the extra 20 dp padding
        // sits inside the scroll area.
        Scaffold(containerColor = paper, contentWindowInsets = WindowInsets.safeDrawing) { padding ->
            Column(
                Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(if (profile != null) "账号 · 已登录" else "账号 · 未登录", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                    ActionButton("关闭") { onAction(AccountAction.Close) }
                }
                // The early return hides every control except the title row, so no action can
                // start while a legal text is open.
                if (legal.isNotEmpty()) {
                    Text(legal, style = MaterialTheme.typography.titleMedium)
                    Text(if (legal == "隐私说明") ACCOUNT_PRIVACY else ACCOUNT_TERMS, color = ink)
                    ActionButton("返回", Modifier.fillMaxWidth()) { legal = "" }
                    return@Column
                }
                PaperCard {
                    Text("登录只用于路线云端、试用凭证和权益状态。不登录也可使用当前免费功能；登录失效不会中断本机会话。", color = inkSoft)
                    // Trial status is shown only once a policy has loaded.
                    if (policy != null) with(TrialStatusContent(policy)) { invoke() }
                }
                // A policy error and a message can both be present; each gets its own accent card,
                // and nulls are dropped.
                listOfNotNull(state.policyError, state.message).forEach { PaperCard(accent = coral) { with(ErrorTextContent(it)) { invoke() } } }
                // Retry reloads the policy and reads the stored login again.
                if (!state.busy && (state.policyError != null || state.unconfirmed || state.pending)) ActionButton("重试", Modifier.fillMaxWidth()) { onAction(AccountAction.Retry) }
                // Signed out shows the cooldown warning while waitSeconds is positive, and
                // otherwise the sign-in hint.
                if (profile == null) {
                    if (waitSeconds > 0) Text("验证码发送过于频繁，请 ${waitSeconds} 秒后重试。", color = pencilRed, fontWeight = FontWeight.Bold)
                    else Text("本机输入 → 发送用途码\n→ 服务器验证登录。首次验证即注册，同邮箱共用账号。", color = inkSoft)
                    // The holders are passed, not their values, so SignInContent writes straight
                    // into state that outlives its own recomposition.
                    PaperCard { SignInContent(policy, policySupported, state, codeState, waitSeconds, actionEnabled, onAction, emailState, legalState, consentState) }
                } else {
                    PaperCard { SignedInContent(state, profile, policy, localReady, onAction) }
                }
                // Deletion needs a confirmed account and no request in flight.
                val canDelete = profile != null && !state.busy && !state.unconfirmed
                // The logout buttons are disabled only while busy; unlike deletion, they stay
                // available when the login is unconfirmed.
                if (profile != null) {
                    OutlinedButton(onClick = { onAction(AccountAction.Logout) }, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) { Text("退出本机") }
                    OutlinedButton(onClick = { onAction(AccountAction.LogoutAll) }, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) { Text("退出全部设备") }
                    Text("注销将删除服务器账号、验证码、登录和试用记录，无法撤销，但本地路线与首次引导记录会保留。", color = inkSoft)
                    // Deletion mode swaps the begin button for the deletion card, which uses the
                    // same codeState cleared when deletion toggles.
                    if (state.deletion) PaperCard(accent = coral) { with(DeleteAccountContent(deleteSeconds, state, policy, codeState, onAction)) { invoke() } }
                    else ActionButton("注销账号", Modifier.fillMaxWidth(), enabled = canDelete) { onAction(AccountAction.BeginDelete) }
                }
                // Offered when the server could not confirm a logout or the stored login could not
                // be read or cleared.
                if (!state.busy && (state.unconfirmed || state.pending)) OutlinedButton(onClick = { onAction(AccountAction.LogoutLocal) }, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) { Text("无法撤销服务器，仅退出本机") }
                // Both legal buttons only set the title; what is displayed is chosen by the check
                // on "隐私说明" above.
                ActionButton("查看隐私说明", Modifier.fillMaxWidth(), enabled = !state.busy) { legal = "隐私说明" }
                ActionButton("查看账号条款", Modifier.fillMaxWidth(), enabled = !state.busy) { legal = "账号使用说明" }
            }
        }
    }
}
