/*
 * Draws an error message followed by a dismiss button inside a column scope. It is a function
 * object that is called with a composer and a change mask. When the call is not skipped, it draws
 * the error text in the theme's error ink, then either reuses or builds a click handler that sends
 * UiAction.DismissError through onAction, and passes that handler to ActionButton. Trace events
 * wrap the drawing only while a trace is in progress.
 */
package cn.dravitro.route.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt

import cn.dravitro.route.ui.components.NotebookKt
import cn.dravitro.route.ui.theme.NotebookThemeKt

@Suppress("UNCHECKED_CAST")
internal class NotebookAppDismissError(
    private val error: String,
    private val onAction: (UiAction) -> Unit,
) : Function3<ColumnScope, Composer?, Int, Unit> {
    override fun invoke(paperCard: ColumnScope, composer: Composer?, changed: Int) {
        val `$composer` = composer as Composer
        ComposerKt.sourceInformation(`$composer`, "C120@7515L26,120@7570L33,120@7543L61:NotebookApp.kt#o3ivwv")
        // Worked example: a mask of 0x10 gives (0x10 and 0x11) xor 0x10 = 0, so with a skipping
        // composer the body is skipped. A mask of 0x11 gives 1, so the body runs.
        if (changed and 0x11 xor 0x10 != 0 || !`$composer`.skipping) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-294669094, changed, -1, "cn.dravitro.route.ui.screens.NotebookApp.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (NotebookApp.kt:120)")
            }
            TextKt.Text__4IGK_g(
                error,
                null, NotebookThemeKt.getErrorInk(), 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                null,
                `$composer`,
                0, 0, 131066,
            )
            `$composer`.startReplaceGroup(346098915)
            ComposerKt.sourceInformation(`$composer`, "CC(remember):NotebookApp.kt#9igjgp")
            // The handler is rebuilt if onAction differs from the value seen last time or nothing
            // is stored yet. Otherwise the stored lambda is reused, so ActionButton receives the
            // same instance across recompositions.
            val invalid = `$composer`.changed(onAction)
            val remembered = `$composer`.rememberedValue()
            val onClick = (if (!invalid && remembered !== Composer.Companion.Empty) {
                remembered
            } else {
                val value: () -> Unit = { onAction(UiAction.DismissError) }
                `$composer`.updateRememberedValue(value)
                value
            }) as () -> Unit
            `$composer`.endReplaceGroup()
            NotebookKt.ActionButton("知道了", null, false, false, onClick, `$composer`, 6, 14)
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
