package cn.dravitro.route.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cn.dravitro.route.account.AccountAction
import cn.dravitro.route.account.AccountDeletionState
import cn.dravitro.route.account.AccountState
import cn.dravitro.route.ui.theme.NotebookTheme
import cn.dravitro.route.ui.theme.ink
import cn.dravitro.route.ui.theme.inkSoft
import cn.dravitro.route.ui.theme.paper
import cn.dravitro.route.ui.theme.pencilRed
import cn.dravitro.route.ui.theme.surface
import kotlinx.coroutines.delay

private const val ACCOUNT_PRIVACY = "发送验证码前，邮箱仅在本机内存中输入；勾选同意并点击发送后，邮箱、验证码用途、说明版本发送至 accounts.example 的独立账号服务，验证码经邮件发送。验证时上传邮箱与验证码。服务器保存随机账号ID、规范化邮箱、创建时间、同意版本与试用时间；验证码和登录令牌保存为不可直接还原的摘要。验证码十分钟有效，登录令牌三十天固定有效；服务还使用IP进行限流。\n\n本地路线、坐标、蓝牙数据、学校点位和设备指纹不会通过账号功能上传。账号服务不读取主站用户、Cookie、密码或登录状态。手机登录令牌通过 AndroidKeyStore 的 AES-GCM 加密保存在本应用私有且不备份的目录，不保存验证码，不把邮箱或令牌加入诊断导出。\n\n你可以在账号页退出本机、退出全部设备或用专用验证码注销。注销删除服务器账号、验证码、登录及试用记录，本地路线与首次引导记录保留。网络失败时本机凭据会保留以便重试；无法确认服务器撤销时会明确说明。卸载或清除应用数据会删除本地内容，不等于注销服务器账号。"
private const val ACCOUNT_TERMS = "轨迹助手账号与网站主站账号独立。首次用邮箱验证码验证即注册，后续验证即登录。验证码十分钟有效，请勿转发；登录保持最多三十天，可退出本机或全部设备。注销须重新验证专用验证码，会删除服务器账号、验证码、登录与试用记录，无法撤回；本地路线及首次引导记录保留。\n\n不登录也可浏览、完成引导和使用当前免费内测功能。账号失效不会中断本机会话。内测期间不消耗试用天数；七天试用须服务器开放后主动领取，重复领取不会延长。设备检查不保证任何第三方应用接受模拟位置。\n\n9.9元/30天与29.9元/120天仅为尚未上线的方案，不产生订单、不收款、不自动续费。正式收费或条款变更将另行告知。若无法联网撤销登录，可明确选择仅退出本机；服务器登录仍可能有效。"

@Composable
fun AccountUi(
    state: AccountState, localReady: Boolean, onAction: (AccountAction) -> Unit
) {
    var email by remember { mutableStateOf("") }
    // Keyed on inputEpoch and the deletion state, so a change in either discards any typed code
    // and starts the field empty again.
    var code by remember(state.inputEpoch, state.deletion) { mutableStateOf("") }
    var consent by remember { mutableStateOf(false) }
    var legal by remember { mutableStateOf<String?>(null) }
    var clock by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Restarts whenever either retry deadline changes. It ticks every second so both countdowns
    // refresh, and it is cancelled when the screen leaves composition.
    LaunchedEffect(state.retryAtMillis, state.deleteRetryAtMillis) {
        while (true) { clock = System.currentTimeMillis(); delay(1000L) }
    }
    // Back first dismisses an open legal text, and only closes the screen when none is shown.
    BackHandler { if (legal != null) legal = null else onAction(AccountAction.Close) }
    val policy = state.policy
    // Both versions must equal the one fixed string compared here. Any other version, or a missing
    // policy, disables consent and sending.
    val policySupported = policy != null && policy.termsVersion == "2026-10-27" && policy.privacyVersion == "2026-10-27"
    val actionEnabled = !state.busy && policy != null && policy.accountEnabled && policySupported
    // Remaining cooldown in whole seconds, rounded up
    val waitSeconds = ((state.retryAtMillis - clock + 999L) / 1000L).coerceAtLeast(0L)
    // Rounds up to whole seconds. For example, 1001 ms left gives (1001 + 999) / 1000 = 2, and a
    // deadline already passed is clamped to 0.
    val deleteSeconds = ((state.deleteRetryAtMillis - clock + 999L) / 1000L).coerceAtLeast(0L)
    NotebookTheme {
        Scaffold(containerColor = paper, contentWindowInsets = WindowInsets.safeDrawing) { padding ->
            Column(
                Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                TopBar("账号", if (state.authenticated) "已登录" else "未登录", "关闭", onClick = { onAction(AccountAction.Close) })
                // Returning from the Column lambda keeps the top bar but hides every card below it
                // while a legal text is open.
                legal?.let { title -> LegalDocument(title) { legal = null }; return@Column }
                NotebookCard {
                    val transfer = policy?.transfer == true
                    // The headline shows the signed-in email first, then the transfer notice, and
                    // otherwise the plain notice.
                    Text(if (state.authenticated) "账号已登录：${state.email}" else if (transfer) "本包尚未包含路线上传客户端，登录仅用于试用与权益状态。" else state.notice, color = ink, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    Text("登录只用于路线云端、试用凭证和权益状态。不登录也可使用当前免费功能；登录失效不会中断本机会话。", color = inkSoft)
                    if (transfer && state.authenticated) Text("路线上传入口将在案件隔离客户端到位后出现。", color = inkSoft)
                    else if (state.notice.isNotBlank() && !state.authenticated) Text(state.notice, color = inkSoft)
                    Spacer(Modifier.height(14.dp))
                    if (!state.authenticated) {
                        PrimaryAction("继续免费使用", enabled = !state.busy && localReady) { onAction(AccountAction.ContinueWithoutAccount) }
                        Spacer(Modifier.height(10.dp))
                        SecondaryAction("跳过并进入", enabled = !state.busy) { onAction(AccountAction.Skip) }
                    } else if (localReady) PrimaryAction("完成", enabled = !state.busy) { onAction(AccountAction.Close) }
                }
                if (!state.authenticated) {
                    if (waitSeconds > 0) Text("验证码发送过于频繁，请 ${waitSeconds} 秒后重试。", color = pencilRed, fontWeight = FontWeight.Bold)
                    else Text("本机输入 → 发送用途码\n→ 服务器验证登录。首次验证即注册，同邮箱共用账号。", color = inkSoft)
                    // Only policy epoch 1 is handled. Any other required epoch shows this warning
                    // ahead of the version check.
                    if (policy != null && policy.requiredPolicyEpoch != 1L) Text("说明版本尚未同步，请跳过账号后重试。", color = pencilRed, fontWeight = FontWeight.Bold)
                    else if (policy != null && !policySupported) Text("当前条款或隐私版本不受支持，请跳过后稍后重试。", color = pencilRed, fontWeight = FontWeight.Bold)
                    else if (policy != null) Text("快速登录需同意当前版本。首次验证自动注册；试用须账号有效并至服务器开放后领取。", color = inkSoft)
                    BasicTextField(email, {email = it}, singleLine = true, textStyle = MaterialTheme.typography.bodyLarge.copy(color = ink), modifier = Modifier.fillMaxWidth().background(surface.copy(.82f), MaterialTheme.shapes.medium).semantics{contentDescription="邮箱"}.padding(12.dp))
                    // Input is reduced to digits and cut to six characters, so pasted text with
                    // spaces or letters still fits.
                    if (state.codeSent && !state.needsTerms) BasicTextField(code, {code = it.filter(Char::isDigit).take(6)}, singleLine = true, textStyle = MaterialTheme.typography.bodyLarge.copy(color = ink), modifier = Modifier.fillMaxWidth().background(surface.copy(.82f), MaterialTheme.shapes.medium).semantics{contentDescription="邮箱收到的6位数字验证码"}.padding(12.dp))
                    // This handler is composed after the top-level one, so while needsTerms is set
                    // it takes precedence and Back closes the screen. It is never composed while a
                    // legal text is open.
                    BackHandler(enabled = state.needsTerms) { onAction(AccountAction.Close) }
                    // The local flag is flipped first, so the action carries the new value.
                    OutlinedButton(onClick = { consent = !consent; onAction(AccountAction.ChangePrivacyConsent(consent)) }, modifier = Modifier.fillMaxWidth().height(if (state.needsTerms) 112.dp else 56.dp), enabled = actionEnabled) { Text(if (consent) "☑ 我已阅读并同意当前版本协议" else "☐ 我已阅读并同意当前版本协议", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Start, color = if (actionEnabled) ink else inkSoft, maxLines = 4) }
                    if (state.needsTerms) {
                        SecondaryAction("我不同意", enabled = !state.busy) { onAction(AccountAction.Close) }
                        PrimaryAction("同意并验证", enabled = consent && actionEnabled && code.length == 6 && code.all(Char::isDigit)) { onAction(AccountAction.Verify(email, code)) }
                    } else {
                        OutlinedButton(onClick={consent = !consent; onAction(AccountAction.ChangePrivacyConsent(consent))}, enabled=actionEnabled, modifier=Modifier.fillMaxWidth()){Text(if(consent)"☑ 同意后可发送并验证验证码" else "☐ 发送验证码前请同意当前版本", color=if(actionEnabled) ink else inkSoft, textAlign=TextAlign.Center)}
                        // The email needs 1–64 characters without '@' or whitespace, one '@', then
                        // 1–255 more. For example, "a@b" passes and "a b@c" fails.
                        PrimaryAction("发送用途码", enabled = consent && !state.busy && waitSeconds == 0L && policySupported && email.matches(Regex("^[^@\\s]{1,64}@[^@\\s]{1,255}$"))) { onAction(AccountAction.Request(email)) }
                        PrimaryAction("同意并验证", enabled = consent && !state.busy && policySupported && state.codeSent && code.length == 6 && code.all(Char::isDigit)) { onAction(AccountAction.Verify(email, code)) }
                    }
                } else {
                    // While consent is still pending, the screen can only be finished by recording
                    // it locally, and that needs localReady.
                    if (state.pendingConsent) PrimaryAction("写入本机同意后完成", enabled = !state.busy && localReady) { onAction(AccountAction.CompletePrivacyConsent) }
                    else PrimaryAction("完成", enabled = !state.busy && (policy == null || localReady || policy.requiredPolicyEpoch <= state.acceptedPolicyEpoch)) { onAction(AccountAction.Close) }
                }
                // Deletion needs local storage ready, no pending consent, and an accepted epoch at
                // least the required one. With no policy loaded, the epoch check is skipped.
                val canDelete = state.authenticated && localReady && !state.pendingConsent && (policy == null || policy.requiredPolicyEpoch <= state.acceptedPolicyEpoch)
                val deletionState = state.deletion
                if (state.authenticated) {
                    OutlinedButton(onClick = { onAction(AccountAction.Logout) }, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) { Text("退出本机") }
                    OutlinedButton(onClick = { onAction(AccountAction.LogoutAll) }, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) { Text("退出全部设备") }
                    Text("注销将删除服务器账号、验证码、登录和试用记录，无法撤销，但本地路线与首次引导记录会保留。", color = inkSoft)
                    when (deletionState) {
                        AccountDeletionState.Idle -> PrimaryAction("发送注销验证码", enabled = canDelete) { onAction(AccountAction.RequestDelete) }
                        is AccountDeletionState.Sending -> Text("发送中…", color = pencilRed)
                        is AccountDeletionState.Sent ->ED()
                        is AccountDeletionState.Confirming -> ED()
                        is AccountDeletionState.Failure -> { Text(deletionState.msg, color = pencilRed); PrimaryAction(if (deletionState.localCredentialKept) "清除本机密钥" else "再次发送注销验证码", enabled = canDelete) { if (deletionState.localCredentialKept) onAction(AccountAction.LogoutIgnoreFailure) else onAction(AccountAction.RequestDelete) } }
                        // Without localReady, the server deletion is confirmed but local removal
                        // cannot be, so the user is asked to check local storage.
                        AccountDeletionState.Completed -> Text(if (localReady) "服务器账号与本机凭据已删除，本地内容已保留。" else "服务器已注销，请检查本机账户存储。", color = pencilRed)
                    }
                    if (state.ignorableLogout && localReady) OutlinedButton(onClick = { onAction(AccountAction.LogoutIgnoreFailure) }, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) { Text("无法撤销服务器，仅退出本机") }
                }
                SecondaryAction("查看隐私说明", enabled = !state.busy) { legal = "隐私说明\n\n$ACCOUNT_PRIVACY" }
                SecondaryAction("查看账号条款", enabled = !state.busy) { legal = "账号条款\n\n$ACCOUNT_TERMS" }
            }
        }
    }
}
