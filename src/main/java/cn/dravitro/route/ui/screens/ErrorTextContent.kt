/*
 * Shows one error message in the error colour as a polite live region, so accessibility services
 * announce changes to it without interrupting current speech.
 */
package cn.dravitro.route.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics

import cn.dravitro.route.ui.theme.errorInk

internal class ErrorTextContent(private val text: String) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Only this text node carries the live region, so updates to the message are what screen
        // readers announce.
        Text(
            text,
            Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            color = errorInk,
        )
    }
}
