/*
 * Builds the account-deletion step as a Compose column section that reads busy state, policy and
 * resend countdown and writes the typed code into a shared MutableState. Every button either
 * clears that code, sends an AccountAction through onAction, or both, so the parent that owns
 * onAction does the actual network work and state changes.
 */
package cn.dravitro.route.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation

import cn.dravitro.route.account.AccountAction
import cn.dravitro.route.account.AccountPolicy
import cn.dravitro.route.account.AccountState
import cn.dravitro.route.ui.components.ActionButton

/**
 * The caller owns code, so its value survives recomposition and is reset here only by the three
 * button handlers.
 */
internal class DeleteAccountContent(
    private val deleteWait: Long,
    private val state: AccountState,
    private val policy: AccountPolicy?,
    private val code: MutableState<String>,
    private val onAction: (AccountAction) -> Unit,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // destructive, non-undoable warning
        Text("注销账号 · 无法撤回", style = MaterialTheme.typography.titleLarge)
        Text("将删除服务器账号、全部登录与试用记录。本地路线和首次引导记录保留。请重新获取注销专用验证码，登录验证码不能用于注销。")
        // With deleteWait of 30 the label reads the 30-second countdown and the button stays
        // disabled. It also stays disabled until policy has loaded and no request is busy.
        ActionButton(
            if (deleteWait > 0) "$deleteWait 秒后可重发注销码" else "发送注销专用验证码",
            Modifier.fillMaxWidth(),
            enabled = !state.busy && policy != null && deleteWait == 0L,
        ) {
            // The old code is wiped before asking for a new one, so a code left over from an
            // earlier send cannot be submitted.
            code.value = ""; onAction(AccountAction.SendDelete)
        }
        // Pasting "12a3-4567" keeps the digits 1234567 and takes the first six, so the field holds
        // "123456".
        OutlinedTextField(
            value = code.value,
            // digits only, at most six
            onValueChange = { code.value = it.filter { c -> c in '0'..'9' }.take(6) },
            modifier = Modifier.fillMaxWidth().testTag("account-delete-code"),
            enabled = !state.busy,
            label = { Text("注销验证码") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true,
        )
        // Confirm needs a delete code to have been sent and exactly six digits. The handler passes
        // the code on and then clears the field.
        ActionButton(
            "确认永久注销账号",
            Modifier.fillMaxWidth(),
            enabled = !state.busy && state.deleteCodeSent && code.value.length == 6,
        ) { onAction(AccountAction.Delete(code.value)); code.value = "" }
        // Cancelling clears the typed code before dispatching, so no code stays in the field
        // afterwards.
        ActionButton(
            "取消注销",
            Modifier.fillMaxWidth(),
            enabled = !state.busy,
        ) { code.value = ""; onAction(AccountAction.CancelDelete) }
    }
}
