/*
 * Shows a title and an explanation of trial availability, chosen from the free-beta and trial
 * flags of the given AccountPolicy.
 */
package cn.dravitro.route.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import cn.dravitro.route.account.AccountPolicy

internal class TrialStatusContent(private val policy: AccountPolicy) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text(
            when {
                policy.freeBeta -> "当前免费内测"
                policy.trialEnabled -> "试用需主动领取"
                else -> "试用暂不可领取"
            },
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            when {
                policy.freeBeta -> "本轮免费内测不消耗试用天数，暂停领取试用。"
                // trialDays is shown only in the trial-enabled case. For example, 7 puts "7" into
                // the sentence.
                policy.trialEnabled -> "服务器开放 ${policy.trialDays} 天试用；重复领取不会延长。"
                else -> "服务器尚未开放试用领取，不推定任何试用资格。"
            },
        )
    }
}
