package cn.dravitro.route.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import cn.dravitro.route.account.AccountAction
import cn.dravitro.route.ui.components.ActionButton
import cn.dravitro.route.ui.components.LabelTag
import cn.dravitro.route.ui.components.PaperCard
import cn.dravitro.route.ui.theme.coral
import cn.dravitro.route.ui.theme.errorInk
import cn.dravitro.route.ui.theme.ink
import cn.dravitro.route.ui.theme.muted
import cn.dravitro.route.ui.theme.teal
import cn.dravitro.route.ui.theme.yellow
import java.util.Locale

/**
 * Formats an amount held in hundredths of a yuan: whole amounts drop the decimals, so 1200 gives
 * "¥12" and 1250 gives "¥12.50". Locale.ROOT keeps the decimal separator a dot whatever the device
 * locale is.
 */
private fun yuan(fen: Int): String = "¥" + if (fen % 100 == 0) {
    (fen / 100).toString()
} else {
    String.format(Locale.ROOT, "%.2f", fen / 100.0)
}

/**
 * Draws, in order, any account message, the payment instructions with the QR image, one card per
 * pricing pack, and the user's past claims. User intent leaves only through onAction; nothing here
 * changes account state directly.
 */
@Composable
internal fun PurchaseUi(state: NotebookState, onAction: (AccountAction) -> Unit) {
    val credits = state.account.credits
    // Falls back to an empty string when the profile or user is absent, so the remark line still
    // renders.
    val email = state.account.profile?.user?.email.orEmpty()
    Text("购买次数", style = MaterialTheme.typography.headlineMedium)
    // The polite live region lets screen readers announce a new message without interrupting
    // current speech.
    credits.message?.let { message ->
        PaperCard(accent = coral) { Text(message, color = errorInk, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }) }
    }
    PaperCard(accent = yellow) {
        Text("微信扫码付款", style = MaterialTheme.typography.titleLarge)
        Text("付款备注请填注册邮箱：$email", style = MaterialTheme.typography.titleMedium)
        Text("人工确认后到账，通常当日处理；到账前可在下方查看登记状态。", color = muted, style = MaterialTheme.typography.bodyMedium)
        val context = LocalContext.current
        // remember has no keys, so the asset is decoded once while this composable stays in the
        // composition. A null bitmap from decodeStream skips the image below.
        val qr = remember {
            context.assets.open("payment-wechat.jpg").use { BitmapFactory.decodeStream(it) }?.asImageBitmap()
        }
        qr?.let {
            Image(
                it, contentDescription = "微信收款码", contentScale = ContentScale.FillWidth,
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            )
        }
    }
    // An empty pricing list shows only this hint, and the loop below then draws nothing.
    if (credits.pricing.isEmpty()) Text("价目加载中…离线时请联网后重试。", color = muted)
    credits.pricing.forEach { pack ->
        if (pack.gift && state.account.profile?.user?.giftClaimed == true) return@forEach
        PaperCard(accent = if (pack.gift) yellow else teal) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // A positive bonus shows as base plus bonus, e.g. credits 10 and bonusCredits 2
                // give "10+2 次".
                Text(
                    if (pack.bonusCredits > 0) "${pack.credits}+${pack.bonusCredits} 次" else "${pack.credits} 次",
                    style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f),
                )
                if (pack.gift) LabelTag("新手礼包", yellow)
                Text(yuan(pack.priceFen), style = MaterialTheme.typography.titleLarge)
            }
            // Disabled while a request is busy. The claim carries only the price, and the test tag
            // is keyed by that price.
            ActionButton("我已付款 · 登记 ${yuan(pack.priceFen)}", Modifier.fillMaxWidth().testTag("claim-${pack.priceFen}"), !credits.busy, true) {
                onAction(AccountAction.ClaimPurchase(pack.priceFen))
            }
        }
    }
    if (credits.claims.isNotEmpty()) {
        Text("我的登记", style = MaterialTheme.typography.titleMedium)
        credits.claims.forEach { claim ->
            PaperCard(accent = when (claim.status) { "confirmed" -> teal; "rejected" -> coral; else -> yellow }) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text(yuan(claim.amountFen), style = MaterialTheme.typography.titleMedium)
                    Text(when (claim.status) { "confirmed" -> "已到账"; "rejected" -> "已驳回"; else -> "待确认" })
                }
                // A reason is shown only for rejected claims that have a non-blank note.
                if (claim.status == "rejected" && !claim.note.isNullOrBlank()) Text("原因：${claim.note}", color = errorInk)
            }
        }
    }
}

/**
 * Holds the typed code locally, normalises it on every keystroke, and sends Redeem only for a
 * complete code.
 */
@Composable
internal fun RedeemUi(state: NotebookState, onAction: (AccountAction) -> Unit) {
    val credits = state.account.credits
    // remember keeps the text across recompositions but not once the screen leaves the
    // composition.
    var code by remember { mutableStateOf("") }
    Text("兑换码充值", style = MaterialTheme.typography.headlineMedium)
    credits.message?.let { message ->
        PaperCard(accent = if (message.startsWith("兑换成功")) teal else coral) {
            Text(message, color = if (message.startsWith("兑换成功")) ink else errorInk, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
        }
    }
    PaperCard(accent = teal) {
        Text("输入管理员提供的兑换口令，次数立即到账。", color = muted, style = MaterialTheme.typography.bodyMedium)
        Text("输入兑换码（4-4-4，共 12 位）", style = MaterialTheme.typography.titleMedium)
        // Hyphens are stripped and then re-inserted, so typed dashes never count toward the 12.
        // For example, "ab12-cd" becomes "AB12CD" and then "AB12-CD".
        OutlinedTextField(code, { input ->
            // Keep only letters and digits, at most 12, grouped as XXXX-XXXX-XXXX
            code = input.uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }.take(12).chunked(4).joinToString("-")
        }, Modifier.fillMaxWidth().testTag("redeem-code"), singleLine = true, enabled = !credits.busy,
            label = { Text("兑换码") }, placeholder = { Text("XXXX-XXXX-XXXX") })
        // 14 is 12 characters plus two hyphens, so only a full code enables the button.
        ActionButton("兑换", Modifier.fillMaxWidth(), !credits.busy && code.length == 14, true) {
            onAction(AccountAction.Redeem(code))
            // The field clears right after dispatch, before any result arrives.
            code = ""
        }
        // The pending-sync suffix appears only when pendingSync is positive.
        Text("当前剩余 ${credits.available} 次${if (credits.pendingSync > 0) "（${credits.pendingSync} 笔待同步）" else ""}。", color = muted, style = MaterialTheme.typography.bodyMedium)
    }
}
