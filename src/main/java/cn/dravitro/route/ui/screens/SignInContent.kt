/*
 * Renders the email-code sign-in and registration form inside a column: an email field, two
 * buttons that open legal texts, a consent checkbox, a send-code button, a six-digit code field
 * and a login button. Every input value lives in a MutableState owned by the caller, so this
 * composable only reads and writes those states. Sending and logging in leave as AccountAction
 * values through onAction. The login button stays disabled until state.loginCodeSent is true, so a
 * Send must succeed before Login can run.
 */
package cn.dravitro.route.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import cn.dravitro.route.account.AccountAction
import cn.dravitro.route.account.AccountPolicy
import cn.dravitro.route.account.AccountState
import cn.dravitro.route.ui.components.ActionButton
import cn.dravitro.route.ui.theme.errorInk

@Composable
internal fun ColumnScope.SignInContent(
    policy: AccountPolicy?,
    supported: Boolean,
    state: AccountState,
    codeState: MutableState<String>,
    wait: Long,
    enabled: Boolean,
    onAction: (AccountAction) -> Unit,
    emailState: MutableState<String>,
    legalState: MutableState<String>,
    consentState: MutableState<Boolean>,
) {
    // Delegating to the caller's states means each write here updates the caller's value and
    // triggers recomposition.
    var email by emailState
    var code by codeState
    var legal by legalState
    var consent by consentState
    Text("邮箱验证码登录 / 注册", style = MaterialTheme.typography.titleLarge)
    Text("首次验证即创建独立账号，以后同样验证即可登录，无需密码。", style = MaterialTheme.typography.bodyMedium)
    // Only an explicit false shows this notice, so a null policy shows nothing.
    if (policy?.accountEnabled == false) Text("账号服务暂未开放。", color = errorInk)
    // The upgrade notice appears only after a policy has loaded.
    if (policy != null && !supported) Text("说明版本已更新，请升级应用后再登录。", color = errorInk)
    // Input is cut to 254 characters, and any edit clears the code, so a code entered for one
    // address is never submitted with another.
    OutlinedTextField(
        value = email,
        onValueChange = { email = it.take(254); code = "" },
        modifier = Modifier.fillMaxWidth().testTag("account-email"),
        enabled = !state.busy,
        label = { Text("邮箱") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        singleLine = true,
    )
    // Opening a legal text also clears the entered code.
    TextButton(onClick = { code = ""; legal = "账号使用说明" }) { Text("《账号使用说明》") }
    TextButton(onClick = { code = ""; legal = "隐私说明" }) { Text("《隐私说明》") }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(
            checked = consent,
            onCheckedChange = { consent = it },
            modifier = Modifier.testTag("account-consent").semantics { contentDescription = "同意账号使用说明与隐私说明" },
            enabled = !state.busy,
        )
        Text("我已阅读并同意账号使用说明与隐私说明", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
    }
    // While wait is above zero, the label counts down; a wait of 30 shows 30 in the label. Sending
    // needs the enabled flag, consent, a non-blank email and a wait of exactly zero.
    ActionButton(
        label = if (wait > 0) "$wait 秒后可重发" else "发送登录验证码",
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled && consent && email.isNotBlank() && wait == 0L,
    ) { onAction(AccountAction.Send(email, consent)) }
    // Non-digits are dropped and only the first six digits are kept, so pasting "12a34567" yields
    // "123456".
    OutlinedTextField(
        value = code,
        onValueChange = { v -> code = v.filter { it in '0'..'9' }.take(6) },
        modifier = Modifier.fillMaxWidth().testTag("account-code"),
        enabled = !state.busy,
        label = { Text("邮箱验证码") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true,
    )
    // Login needs exactly six digits and a code already sent. The code is cleared after dispatch,
    // so a repeat tap needs fresh input.
    ActionButton(
        label = "验证并登录 / 注册",
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled && consent && state.loginCodeSent && code.length == 6,
        primary = true,
    ) { onAction(AccountAction.Login(email, code, consent)); code = "" }
}
