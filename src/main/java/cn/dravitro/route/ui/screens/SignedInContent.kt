/*
 * Renders the signed-in part of an account column: a status heading, the email, a trial summary
 * and, only when the policy permits claiming, a setup note plus a claim button that sends
 * AccountAction.Claim to onAction.
 */
package cn.dravitro.route.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import cn.dravitro.route.account.AccountAction
import cn.dravitro.route.account.AccountPolicy
import cn.dravitro.route.account.AccountProfile
import cn.dravitro.route.account.AccountState
import cn.dravitro.route.ui.components.ActionButton

@Composable
fun ColumnScope.SignedInContent(
  state: AccountState,
  profile: AccountProfile,
  policy: AccountPolicy?,
  localReady: Boolean,
  onAction: (AccountAction) -> Unit,
) {
  Text(if (state.unconfirmed) "账号状态待确认" else "已登录", style = MaterialTheme.typography.titleLarge)
  Text(profile.user.email)
  val trial = profile.trial
  // Any status other than "active" or "expired", including "not_claimed", falls to the
  // unclaimed-trial text.
  val trialText = when (trial.status) {
    "active" -> "试用有效：${trial.startsAt} 至 ${trial.endsAt}（UTC）"
    "expired" -> "试用已结束：${trial.endsAt}（UTC）"
    else -> "尚未领取试用"
  }
  Text(trialText)
  // The claim option only shows while the trial is offered, the beta is not free and nothing has been claimed yet.
  if (policy?.trialEnabled == true && !policy.freeBeta && profile.trial.status == "not_claimed") {
    Text(if (localReady) "本机路线、精确位置、通知、系统定位及模拟应用选择已就绪。" else "领取前请完成路线与设备设置检查。此检查不代表第三方认证。")
    // The button stays disabled while busy, while the account is unconfirmed, or until local setup
    // is ready, so a claim needs all three.
    ActionButton("主动领取 ${policy.trialDays} 天试用", modifier = Modifier.fillMaxWidth(), enabled = !state.busy && !state.unconfirmed && localReady) {
      onAction(AccountAction.Claim)
    }
  }
}
