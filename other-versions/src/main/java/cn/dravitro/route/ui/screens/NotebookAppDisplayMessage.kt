/*
 * Shows the session's display message in the theme's error ink and marks it as a polite live
 * region. On each call that is not skipped, it reads the message from the state again and fetches
 * or creates the stored semantics lambda. It then attaches that lambda to a plain Modifier through
 * a semantics modifier. Trace events wrap the body only while tracing runs.
 */
package cn.dravitro.route.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsModifierKt
import androidx.compose.ui.semantics.SemanticsPropertiesKt
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

import cn.dravitro.route.ui.theme.NotebookThemeKt

@Suppress("UNCHECKED_CAST")
internal class NotebookAppDisplayMessage(
    private val state: NotebookState,
) : Function3<ColumnScope, Composer?, Int, Unit> {
    override fun invoke(paperCard: ColumnScope, composer: Composer?, changed: Int) {
        val `$composer` = composer as Composer
        ComposerKt.sourceInformation(`$composer`, "C126@8212L34,126@8159L103:NotebookApp.kt#o3ivwv")
        if (changed and 0x11 xor 0x10 != 0 || !`$composer`.skipping) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1767431413, changed, -1, "cn.dravitro.route.ui.screens.NotebookApp.<anonymous>.<anonymous>.<anonymous>.<anonymous> (NotebookApp.kt:126)")
            }
            // This is read on every run, so the text shows whatever message the session holds at
            // this recomposition.
            val displayMessage = state.session.displayMessage
            val modifier: Modifier = Modifier.Companion
            `$composer`.startReplaceGroup(802064293)
            ComposerKt.sourceInformation(`$composer`, "CC(remember):NotebookApp.kt#9igjgp")
            var remembered = `$composer`.rememberedValue()
            // The lambda has no keys, so it is created only on the first composition and reused
            // afterwards. The semantics modifier therefore always gets the same instance.
            if (remembered === Composer.Companion.Empty) {
                // Announce message changes politely to accessibility services
                remembered = { receiver: SemanticsPropertyReceiver ->
                    SemanticsPropertiesKt.setLiveRegion_hR3wRGc(receiver, LiveRegionMode.Companion.getPolite_0phEisY())
                }
                `$composer`.updateRememberedValue(remembered)
            }
            val properties = remembered as (SemanticsPropertyReceiver) -> Unit
            `$composer`.endReplaceGroup()
            TextKt.Text__4IGK_g(
                displayMessage,
                SemanticsModifierKt.`semantics$default`(modifier, false, properties, 1, null),
                NotebookThemeKt.getErrorInk(), 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                null,
                `$composer`,
                0, 0, 131064,
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            // This branch is taken when the body is skipped. The composer moves past the group and
            // keeps the text and semantics it already has.
            `$composer`.skipToGroupEnd()
        }
    }
}
