/*
 * Renders the in-app admin screen from state.account.admin. It shows an optional message, the
 * income stats, the pending payment claims in a swipeable pager with confirm and reject controls,
 * a manual credit grant form and the user list. These composables never change admin state
 * themselves. Every submit becomes an AccountAction passed to onAction, and the screen only
 * changes when the caller supplies a new NotebookState. While admin.busy is true, the grant fields
 * and all submit buttons are disabled.
 */
package cn.dravitro.route.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import cn.dravitro.route.account.AccountAction
import cn.dravitro.route.account.AdminClaim
import cn.dravitro.route.ui.components.ActionButton
import cn.dravitro.route.ui.components.PaperCard
import cn.dravitro.route.ui.theme.coral
import cn.dravitro.route.ui.theme.errorInk
import cn.dravitro.route.ui.theme.muted
import cn.dravitro.route.ui.theme.teal
import cn.dravitro.route.ui.theme.yellow
import java.util.Locale

/**
 * Formats an amount in fen as yuan. Whole amounts drop the decimals: 1500 gives "¥15", while 1234
 * gives "¥12.34". Locale.ROOT keeps the decimal separator a dot on every device locale.
 */
private fun yuan(fen: Int): String =
    if (fen % 100 == 0) "¥${fen / 100}"
    else "¥${String.format(Locale.ROOT, "%.2f", fen / 100.0)}"

@Composable
internal fun AdminUi(state: NotebookState, onAction: (AccountAction) -> Unit) {
    val admin = state.account.admin
    // The grant form fields live only in this composition. They are not keyed and are not cleared
    // after a submit, so the last entered values stay until the user edits them or the screen
    // leaves composition.
    var email by remember { mutableStateOf("") }
    var delta by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    Text("应用内管理", style = MaterialTheme.typography.headlineMedium)
    // The polite live region makes accessibility services announce each new message without
    // interrupting speech already in progress.
    if (admin.message != null) {
        PaperCard(accent = coral) {
            Text(admin.message.orEmpty(), color = errorInk, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
        }
    }

    // When stats is null, the whole income card is left out instead of showing zeros.
    admin.stats?.let { stats ->
        PaperCard(accent = yellow) {
            Text("收入统计", style = MaterialTheme.typography.titleMedium)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f)) {
                    Text(yuan(stats.confirmedTotalFen), style = MaterialTheme.typography.titleLarge)
                    Text("累计确认 ${stats.confirmedCount} 笔", style = MaterialTheme.typography.labelSmall, color = muted)
                }
                Column(Modifier.weight(1f)) {
                    Text(yuan(stats.last30DaysFen), style = MaterialTheme.typography.titleLarge)
                    Text("近 30 天 ${stats.last30DaysCount} 笔", style = MaterialTheme.typography.labelSmall, color = muted)
                }
            }
            Text(
                "注册用户 ${stats.userCount} · 累计发放 ${stats.creditsGrantedTotal} 次",
                style = MaterialTheme.typography.bodyMedium,
                color = muted
            )
        }
    }

    Text("待确认付款", style = MaterialTheme.typography.titleMedium)
    if (admin.pendingClaims.isEmpty()) {
        Text("暂无待确认", color = muted)
    } else {
        // The pageCount lambda reads the current list size on each query, so the pager follows a
        // list that grows or shrinks. getOrNull skips a page index that has briefly outlived a
        // shrinking list.
        val pagerState = rememberPagerState(pageCount = { admin.pendingClaims.size })
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxWidth()
        ) { page ->
            admin.pendingClaims.getOrNull(page)?.let { claim ->
                ClaimCard(state, claim, admin.busy, onAction)
            }
        }
        // The page number is clamped to the list size. For example, with 3 claims on page 3, if
        // one claim is removed before the pager moves back, currentPage + 1 is still 3 and is
        // shown as "3 / 2" clamped to "2 / 2".
        Text(
            "第 ${(pagerState.currentPage + 1).coerceAtMost(admin.pendingClaims.size)} / 共 ${admin.pendingClaims.size} 张",
            modifier = Modifier.fillMaxWidth().testTag("pager-indicator"),
            color = muted,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    PaperCard(accent = teal) {
        Text("手动充值", style = MaterialTheme.typography.titleMedium)
        // Input is cut to 254 characters. Whitespace is kept here and only trimmed when the grant
        // is sent.
        OutlinedTextField(
            value = email,
            onValueChange = { email = it.take(254) },
            label = { Text("用户邮箱") },
            enabled = !admin.busy,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("admin-email"),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true
        )
        // Only digits and '-' are kept, up to 7 characters, so a negative number means a
        // deduction. A '-' in the wrong place, as in "5-3", fails toIntOrNull and keeps the submit
        // button disabled.
        OutlinedTextField(
            value = delta,
            onValueChange = { value ->
                delta = value.filter { it.isDigit() || it == '-' }.take(7)
            },
            label = { Text("充值/扣减次数") },
            enabled = !admin.busy,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("admin-delta"),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true
        )
        OutlinedTextField(
            value = note,
            onValueChange = { note = it.take(200) },
            label = { Text("备注") },
            enabled = !admin.busy,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("admin-note"),
            singleLine = true
        )
        // The button is enabled only for a non-blank email and a delta that parses to a non-zero
        // Int. That guarantees delta.toInt() below succeeds whenever the button can be pressed. A
        // delta of "0" or "-" leaves the button disabled.
        ActionButton(
            label = "提交充值",
            modifier = Modifier.fillMaxWidth(),
            enabled = !admin.busy && email.isNotBlank() && delta.toIntOrNull()?.let { it != 0 } == true,
            primary = true
        ) {
            onAction(AccountAction.AdminGrant(email.trim(), delta.toInt(), note.trim()))
        }
    }

    Text("用户列表", style = MaterialTheme.typography.titleMedium)
    // An empty list shows this hint, and the loop that follows renders nothing.
    if (admin.users.isEmpty()) Text("暂无数据；联网后自动刷新。", color = muted)
    admin.users.forEach { user ->
        PaperCard(accent = yellow) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.weight(1f)) {
                    Text(user.email, style = MaterialTheme.typography.titleMedium)
                    Text(
                        "昵称：${user.nickname ?: "未设置"} · 学校：${user.school ?: "未填写"} · ${user.balance} 次",
                        style = MaterialTheme.typography.bodyMedium,
                        color = muted
                    )
                }
                // The row button only copies this user's email into the grant form above. The
                // grant still has to be submitted there with a delta.
                ActionButton("充值", Modifier.testTag("row-grant-${user.email}"), enabled = !admin.busy) { email = user.email }
            }
        }
    }
}

@Composable
private fun ClaimCard(state: NotebookState, claim: AdminClaim, busy: Boolean, onAction: (AccountAction) -> Unit) {
    // Both fields are remembered per claim.id. When a pager page is reused for a different claim,
    // the credits reset to that claim's suggestion and the reason is cleared, so nothing leaks
    // between claims. For example, a 1000-fen claim with no matching price suggests 1000 / 200 = 5
    // credits.
    var credits by remember(claim.id) { mutableStateOf(suggestedCredits(state, claim.amountFen).toString()) }
    var reason by remember(claim.id) { mutableStateOf("") }
    PaperCard(accent = teal) {
        Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Text(claim.email, style = MaterialTheme.typography.titleMedium)
            Text(yuan(claim.amountFen), style = MaterialTheme.typography.titleMedium)
        }
        Text("${claim.nickname ?: "未设置昵称"} · ${claim.createdAt}", style = MaterialTheme.typography.bodyMedium, color = muted)
        Row(
            Modifier.fillMaxWidth().height(64.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only digits are kept, up to 6, so the value is never negative and stays far below
            // Int overflow, with a maximum of 999999. This field has no busy check, but the
            // confirm button does.
            OutlinedTextField(
                value = credits,
                onValueChange = { credits = it.filter(Char::isDigit).take(6) },
                label = { Text("发放次数") },
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .testTag("confirm-credits-${claim.id}"),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )
            // Confirm is enabled only for a credit count above 0 while not busy. Because of that
            // check, credits.toIntOrNull() in the click handler is always non-null.
            ActionButton(
                "确认",
                Modifier
                    .width(104.dp)
                    .fillMaxHeight()
                    .testTag("confirm-${claim.id}"),
                primary = true,
                enabled = !busy && credits.toIntOrNull()?.let { it > 0 } == true
            ) {
                onAction(AccountAction.AdminConfirmClaim(claim.id, credits.toIntOrNull()))
            }
        }
        Row(
            Modifier.fillMaxWidth().height(64.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The reason is cut to 200 characters. Reject stays disabled until the reason has some
            // non-whitespace text, and the text is trimmed before it is sent.
            OutlinedTextField(
                value = reason,
                onValueChange = { reason = it.take(200) },
                label = { Text("驳回原因") },
                enabled = !busy,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .testTag("reject-reason-${claim.id}"),
                singleLine = true
            )
            ActionButton(
                "驳回",
                Modifier
                    .width(104.dp)
                    .fillMaxHeight()
                    .testTag("reject-${claim.id}"),
                enabled = !busy && reason.isNotBlank()
            ) {
                onAction(AccountAction.AdminRejectClaim(claim.id, reason.trim()))
            }
        }
    }
}

// Credits of the package priced at the claimed amount, else one credit per 200 fen (at least one).
private fun suggestedCredits(state: NotebookState, amountFen: Int): Int =
    state.account.credits.pricing.firstOrNull { it.priceFen == amountFen }?.totalCredits
        ?: (amountFen / 200).coerceAtLeast(1)
