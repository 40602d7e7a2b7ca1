package cn.dravitro.route.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableIntState

import cn.dravitro.route.runtime.SessionPhase
import cn.dravitro.route.ui.components.NotebookKt

@Suppress("UNCHECKED_CAST")
internal class NotebookAppRecordButton(
    private val state: NotebookState,
    private val onAction: (UiAction) -> Unit,
    private val tabState: MutableIntState,
) : Function3<ColumnScope, Composer?, Int, Unit> {
    override fun invoke(paperCard: ColumnScope, composer: Composer?, changed: Int) {
        val `$composer` = composer as Composer
        ComposerKt.sourceInformation(`$composer`, "C197@15429L10,197@15389L63,198@15537L10,198@15481L78,199@15724L33,199@15588L170:NotebookApp.kt#o3ivwv")
        // Runs the body unless (changed and 0x11) xor 0x10 is zero and the composer may skip. For
        // example, changed = 0x10 gives 0x10 xor 0x10 = 0, so the previous output is kept.
        if (changed and 0x11 xor 0x10 != 0 || !`$composer`.skipping) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1814483021, changed, -1, "cn.dravitro.route.ui.screens.NotebookApp.<anonymous>.<anonymous>.<anonymous>.<anonymous> (NotebookApp.kt:197)")
            }
            TextKt.Text__4IGK_g(
                "第一条路线，等你来记录。",
                null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                MaterialTheme.INSTANCE.getTypography(`$composer`, MaterialTheme.`$stable`).titleMedium,
                `$composer`,
                6, 0, 65534,
            )
            TextKt.Text__4IGK_g(
                "真实录制保留原始时间；也可以导入 JSON 或 GPX。",
                null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                MaterialTheme.INSTANCE.getTypography(`$composer`, MaterialTheme.`$stable`).bodyMedium,
                `$composer`,
                6, 0, 65534,
            )
            // Recording is offered only when the notebook is unlocked, no draft exists, and the
            // session is not waiting for recovery.
            val enabled = !state.locked && state.session.draft == null && state.session.phase != SessionPhase.RECOVERY_REQUIRED
            `$composer`.startReplaceGroup(802304676)
            ComposerKt.sourceInformation(`$composer`, "CC(remember):NotebookApp.kt#9igjgp")
            // The click lambda is rebuilt only when onAction or tabState changes. Otherwise the
            // cached instance is reused, so ActionButton receives the same callback.
            val invalid = `$composer`.changed(onAction) or `$composer`.changed(tabState)
            val remembered = `$composer`.rememberedValue()
            val onClick = (if (!invalid && remembered !== Composer.Companion.Empty) {
                remembered
            } else {
                // Sends Record first and then switches to tab 0, in that order.
                val value: () -> Unit = {
                    onAction(UiAction.Record)
                    tabState.intValue = 0
                }
                `$composer`.updateRememberedValue(value)
                value
            }) as () -> Unit
            `$composer`.endReplaceGroup()
            // Mask 10 leaves the modifier and the fourth argument to ActionButton's defaults. The
            // enabled flag computed above is passed through.
            NotebookKt.ActionButton("录制真实轨迹", null, enabled, false, onClick, `$composer`, 6, 10)
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
