/*
 * Renders the body of an error card inside a column: the message, which accessibility services
 * announce politely when it changes, and a dismiss button that sends DismissError to the handler.
 */
package cn.dravitro.route.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics

import cn.dravitro.route.ui.components.ActionButton
import cn.dravitro.route.ui.theme.errorInk

internal class ErrorCardContent(
    private val error: String,
    private val onAction: (UiAction) -> Unit,
) {
    /**
     * As a ColumnScope extension, it can only be called from inside a column's content.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Text(
            text = error,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            color = errorInk,
        )
        // Keyed on onAction, so a new handler gets a new click lambda.
        ActionButton(label = "知道了", onClick = remember(onAction) { { onAction(UiAction.DismissError) } })
    }
}
