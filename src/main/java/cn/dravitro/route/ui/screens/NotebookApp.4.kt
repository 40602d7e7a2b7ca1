package cn.dravitro.route.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import cn.dravitro.route.ui.components.ActionButton
import cn.dravitro.route.ui.components.LabelTag
import cn.dravitro.route.ui.components.PaperCard
import cn.dravitro.route.ui.components.SectionHeading
import cn.dravitro.route.ui.theme.muted
import cn.dravitro.route.ui.theme.teal
import cn.dravitro.route.ui.theme.yellow

@Composable
fun DevicesScreen(
    helper: HelperUiState,
    onAction: (UiAction) -> Unit = {},
    playing: Boolean = false
) {
    var host by remember { mutableStateOf("") }
    var port by remember { mutableStateOf("43821") }
    var token by remember { mutableStateOf("") }

    SectionHeading("03", "设备小站", "让每个连接，都有真实的回应。")

    PaperCard(accent = teal) {
        LabelTag(if (helper.connected) "已连接" else "未连接", if (helper.connected) teal else yellow)
        Text("辅助设备", style = MaterialTheme.typography.titleLarge)
        Text(helper.detail)
        if (!helper.connected) {
            OutlinedTextField(
                host,
                { host = it.take(15) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !helper.busy,
                label = { Text("Wi-Fi 地址") },
                singleLine = true,
            )
            OutlinedTextField(
                port,
                { port = it.take(5) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !helper.busy,
                label = { Text("端口") },
                singleLine = true,
            )
            OutlinedTextField(
                token,
                { token = it.take(64) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !helper.busy,
                label = { Text("配对码") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
            )
            ActionButton(
                if (helper.busy) "正在连接…" else "配对并检查设备",
                Modifier.fillMaxWidth(),
                !helper.busy && host.isNotBlank() && token.isNotBlank() && port.toIntOrNull() in 1024..65535,
            ) {
                // port.toInt() cannot throw here because this handler only runs when the button is
                // enabled, which requires a valid port.
                onAction(UiAction.ConnectHelper(host, port.toInt(), token))
                // The pairing code is cleared once it has been sent
                token = ""
            }
        } else {
            ActionButton(
                if (helper.following) "正在跟随手机回放" else "跟随回放 · 启动合成诊断",
                Modifier.fillMaxWidth(),
                enabled = !helper.busy && !helper.following && helper.supported && playing,
                primary = true,
            ) {
                onAction(UiAction.StartDiagnostic)
            }
            ActionButton("停止诊断并断开", Modifier.fillMaxWidth(), enabled = !helper.busy) {
                onAction(UiAction.DisconnectHelper)
            }
            // The hint shows only when nothing is playing and nothing is being followed.
            if (!playing && !helper.following) {
                Text("先在“开始”页启动一条可用路线，再返回此处启动测试。", color = muted)
            }
        }
    }

    PaperCard(accent = yellow) {
        Text(
            "设备权限与无线调试授权均受 Android 系统保护，本应用不会请求或绕过这些授权。连接后还可以撤销连接，并由 Android 自动生成的通知及时提示。",
            color = muted
        )
    }
}
