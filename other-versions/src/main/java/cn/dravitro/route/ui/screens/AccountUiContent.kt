/*
 * Renders the body of the account screen in Compose: a title row, then a scrollable column whose
 * sections are chosen from AccountState, the optional AccountPolicy and caller-owned MutableState
 * holders. Account operations are requested by sending AccountAction values through onAction. The
 * screen itself writes only the legal-document, code and consent holders, plus the email holder
 * through EmailInput. While legalState holds text, the column shows only that document and a
 * return button. CodeInput and EmailInput clean typed text before storing it, so later reads of
 * those holders see the cleaned values.
 */
package cn.dravitro.route.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import cn.dravitro.route.account.AccountAction
import cn.dravitro.route.account.AccountAuthMode
import cn.dravitro.route.account.AccountPolicy
import cn.dravitro.route.account.AccountState
import cn.dravitro.route.ui.components.ActionButton
import cn.dravitro.route.ui.components.PaperCard
import cn.dravitro.route.ui.components.ruledPaper
import cn.dravitro.route.ui.theme.coral
import cn.dravitro.route.ui.theme.errorInk
import cn.dravitro.route.ui.theme.ink
import cn.dravitro.route.ui.theme.muted
import cn.dravitro.route.ui.theme.teal
import cn.dravitro.route.ui.theme.yellow

// Body of the account screen's scaffold.
@Composable
private fun AccountContent(
    padding: PaddingValues,
    state: AccountState,
    policy: AccountPolicy?,
    legalState: MutableState<String?>,
    supported: Boolean,
    emailState: MutableState<String>,
    codeState: MutableState<String>,
    consentState: MutableState<Boolean>,
    codeCooldown: Long,
    deleteCooldown: Long,
    enabled: Boolean,
    localReady: Boolean,
    onAction: (AccountAction) -> Unit,
) {
    // Read once per composition; a non-null value means a legal text is open, and it switches the
    // title, the back button label and the whole column below.
    val legalDocument = legalState.value
    val profile = state.profile

    Column(Modifier.fillMaxSize().padding(padding).ruledPaper()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(legalDocument ?: "我的账号", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            // navigateBack gets both the action sink and the legal-document holder; the label
            // reads "关闭" while a document is open and "返回" otherwise.
            TextButton(onClick = { navigateBack(onAction, legalState) }) { Text(if (legalDocument == null) "返回" else "关闭") }
        }
        // weight(1f) gives the scrolling column the height left under the title row, so only the
        // content scrolls and the header stays fixed.
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            if (legalDocument != null) {
                PaperCard(color = yellow) {
                    Text(legalDocument, style = MaterialTheme.typography.bodyMedium)
                }
                ActionButton("返回账号页", Modifier.fillMaxWidth(), onClick = { legalState.value = null })
                // Leaving the Column lambda here stops every account section below from composing
                // while a legal document is shown.
                return@Column
            } else {
                Text(
                    "独立邮箱账号 · 不登录也可使用当前本地免费内测功能。",
                    color = muted,
                )
            }
            if (state.busy) {
                // A polite live region lets accessibility services announce the busy text without
                // interrupting speech already in progress.
                Text("正在处理，请稍候…", Modifier.semantics { liveRegion = LiveRegionMode.Polite })
            }
            state.message?.let { PaperCard(color = coral) { Text(it, style = MaterialTheme.typography.bodyMedium) } }
            state.policyError?.let { Text(it, color = errorInk) }
            // Retry appears if the policy is missing, failed to load, or the session is
            // unconfirmed. For example, a loaded policy with unconfirmed=true still shows the
            // explanation plus the retry button.
            if (policy == null || state.policyError != null || state.unconfirmed) {
                if (state.unconfirmed) {
                    Text("本机有登录凭据，但暂时无法确认账号状态。联网后重试；当前路线不受影响。", color = muted)
                }
                ActionButton(
                    "重试连接账号服务",
                    Modifier.fillMaxWidth(),
                    enabled = !state.busy,
                ) { onAction(AccountAction.Retry) }
            }
            if (policy != null) {
                PaperCard(color = yellow) {
                    Text("账号协议概览", style = MaterialTheme.typography.bodyMedium)
                    PolicySummary(policy)
                }
            }
            // The sign-up card needs both no profile and a confirmed state. Stored but unconfirmed
            // credentials therefore hide registration and show the signed-in controls further down
            // instead.
            if (profile == null && !state.unconfirmed) {
                PaperCard(color = teal) {
                    EmailInput(emailState)
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        ThemedCheckbox(
                            checked = consentState.value,
                            onCheckedChange = { consentState.value = it },
                            contentDescription = "注册同意",
                        )
                        Text("我会用真实邮箱，并已阅读《用户服务条款》《隐私政策》《儿童隐私保护规则》。")
                    }
                    // This button uses the caller's enabled flag, while the verify button builds
                    // its own condition. The action carries only the REGISTER mode, not the typed
                    // email.
                    ActionButton(
                        "收取6位验证码",
                        Modifier.fillMaxWidth(),
                        enabled = enabled,
                    ) { onAction(AccountAction.RequestCode(AccountAuthMode.REGISTER)) }
                    // The countdown text shows only when the feature is supported and the
                    // remaining cooldown is above zero.
                    if (supported && codeCooldown > 0L) {
                        Text(cooldownMessage("本邮箱验证码", codeCooldown), color = muted)
                    }
                    CodeInput(codeState)
                    // Enabled by support, consent and not busy; it does not check code length or
                    // email format, and it sends the current email and code values as they are.
                    ActionButton(
                        "完成验证",
                        Modifier.fillMaxWidth(),
                        enabled = supported && consentState.value && !state.busy,
                    ) { onAction(AccountAction.VerifyCode(emailState.value, codeState.value)) }
                }
            }
            profile?.let {
                PaperCard(color = teal) {
                    Text("欢迎使用，铲屎官~", style = MaterialTheme.typography.titleMedium)
                    DataRow("注册方式", registrationMethodText(it.registrationMethod))
                    DataRow("平台权益", entitlementLabel(it.serviceEntitlement))
                    DataRow("客户工单", featureStateLabel(it.customerServiceOrders))
                    // The inner `it` is the value UseByUploadSettings passes to its callback, not
                    // the profile from the enclosing let. It is forwarded unchanged as
                    // UploadConsent.
                    UseByUploadSettings(it.needsContributionConsent) {
                        onAction(AccountAction.UploadConsent(it))
                    }
                }
            }
            // Signed-in controls show for a known profile or unconfirmed credentials.
            // state.deletion picks the pending-deletion card over the logout and delete buttons.
            if (profile != null || state.unconfirmed) {
                if (state.deletion) {
                    PaperCard(color = coral) {
                        // Shows the policy's deleteMature value, or the waiting text when no
                        // policy has loaded.
                        Text(
                            "待生效 ${policy?.deleteMature ?: "等待确认"}。",
                            color = muted,
                        )
                        // This field shares codeState with the registration card, which is why
                        // starting a deletion clears the holder first.
                        CodeInput(codeState)
                        if (deleteCooldown > 0L) {
                            Text(
                                "${cooldownMessage("独立邮箱验证码", deleteCooldown)}。",
                                color = muted,
                            )
                        }
                        // The request is allowed only when the cooldown is exactly zero; while it
                        // is positive, the countdown text above explains the wait.
                        ActionButton(
                            "重新申请验证码",
                            Modifier.fillMaxWidth(),
                            enabled = deleteCooldown == 0L && !state.busy,
                        ) { onAction(AccountAction.BeginDelete) }
                        // The six-character check relies on CodeInput keeping only digits, capped
                        // at six. Input "12345" leaves the button disabled, and "123456" enables
                        // it unless busy.
                        Button(
                            onClick = { onAction(AccountAction.ConfirmDelete) },
                            Modifier.fillMaxWidth(),
                            enabled = codeState.value.trim().length == 6 && !state.busy,
                            colors = ButtonDefaults.buttonColors(containerColor = coral),
                        ) { Text("我确认继续删除独立邮箱账号") }
                        ActionButton("撤销删除申请", Modifier.fillMaxWidth(), enabled = !state.busy) {
                            onAction(AccountAction.CancelDelete)
                        }
                    }
                } else {
                    ActionButton(
                        "退出本机账号",
                        Modifier.fillMaxWidth(),
                        enabled = !state.busy,
                    ) { onAction(AccountAction.Logout) }
                    ActionButton(
                        "退出全部设备",
                        Modifier.fillMaxWidth(),
                        enabled = !state.busy,
                    ) { onAction(AccountAction.LogoutAll) }
                    // Unlike the two logout buttons, deletion is also blocked while the account
                    // state is unconfirmed.
                    ActionButton(
                        "注销账号",
                        Modifier.fillMaxWidth(),
                        enabled = !state.busy && !state.unconfirmed,
                    ) {
                        // Clearing first keeps a leftover registration code from counting as the
                        // deletion code and enabling confirmation at once.
                        codeState.value = ""
                        onAction(AccountAction.BeginDelete)
                    }
                }
            }
            // This button is independent of profile and deletion state and shows whenever the
            // state reports local logout as available.
            if (state.localLogoutAvailable) {
                ActionButton(
                    "仅退出本机（未确认服务器撤销）",
                    Modifier.fillMaxWidth(),
                    enabled = !state.busy,
                ) { onAction(AccountAction.LogoutLocal) }
            }
            PaperCard(color = yellow) {
                Text(
                    "还是那句话，邮箱是和你对话的唯一人形通道。忘记密码，我也帮不你。",
                    color = ink,
                )
            }
        }
    }
}

private val AccountContentProfileMarker = Unit

/**
 * A single-line numeric field that stores at most six digits into the given holder.
 */
@Composable
private fun CodeInput(state: MutableState<String>) {
    OutlinedTextField(
        state.value,
        {
            // Each edit is trimmed, stripped of non-digits, then cut to six. For example, "
            // 12a34-567 89" becomes "123456789", then "123456".
            state.value = it.trim().filter(Char::isDigit).take(6)
        },
        Modifier.fillMaxWidth(),
        label = { Text("6位验证码") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
    )
}

/**
 * A shared email field; a null imeAction or keyboardActions falls back to the Compose defaults,
 * and leadingIcon is passed through as given.
 */
@Composable
internal fun EmailInput(
    state: MutableState<String>,
    label: String = "邮箱",
    imeAction: ImeAction? = null,
    keyboardActions: KeyboardActions? = null,
    leadingIcon: @Composable (() -> Unit)? = null,
) {
    // Every change is trimmed before storing, so spaces typed at either end disappear at once. The
    // stored text is capped at 254 characters.
    OutlinedTextField(
        state.value,
        { state.value = it.trim().take(254) },
        Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = imeAction ?: ImeAction.Default),
        keyboardActions = keyboardActions ?: KeyboardActions.Default,
        leadingIcon = leadingIcon,
    )
}
