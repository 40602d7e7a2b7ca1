/*
 * Draws the guide's bottom action bar from a shared step counter and a close callback. A row holds
 * an optional back button and a primary forward-or-finish button, with a full-width skip button
 * below it. Both row buttons read and change the same MutableIntState through currentStep and
 * setCurrentStep, so each tap recomposes the bar with new labels.
 */
package cn.dravitro.route.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.dravitro.route.ui.components.ActionButton

/**
 * Implements the composable function type directly, so the Composer and the changed mask arrive as
 * ordinary parameters.
 */
private class GuideUiActionRow(
    private val onClose: () -> Unit,
    private val step: MutableIntState,
) : @Composable ((Composer, Int) -> Unit) {
    @Composable
    override fun invoke(composer: Composer, changed: Int) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The back button appears only after step 0. At step 0 the forward button is the
                // only weighted child, so it fills the whole row.
                if (currentStep(step) > 0) {
                    ActionButton(label = "上一步", modifier = Modifier.weight(1f), onClick = remember(step) { { setCurrentStep(step,currentStep(step) - 1) } })
                }
                // Step 1 is the last step: the primary button then closes the guide.
                ActionButton(
                    label = if (currentStep(step) == 1) "完成" else "下一步",
                    modifier = Modifier.weight(1f),
                    primary = true,
                    onClick = remember(step, onClose) {
                        { if (currentStep(step) == 1) onClose() else setCurrentStep(step,currentStep(step) + 1) }
                    },
                )
            }
            // Skip calls onClose from any step without changing the step value.
            ActionButton(label = "跳过", modifier = Modifier.fillMaxWidth(), onClick = onClose)
        }
    }
}
