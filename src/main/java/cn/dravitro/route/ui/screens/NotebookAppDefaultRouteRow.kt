package cn.dravitro.route.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.Dp

import cn.dravitro.route.SchoolPreset
import cn.dravitro.route.ui.components.NotebookKt

@Suppress("UNCHECKED_CAST")
internal class NotebookAppDefaultRouteRow(
    private val state: NotebookState,
    private val onAction: (UiAction) -> Unit,
    private val tabState: MutableIntState,
) : Function3<ColumnScope, Composer?, Int, Unit> {
    override fun invoke(paperCard: ColumnScope, composer: Composer?, changed: Int) {
        val `$composer` = composer as Composer
        ComposerKt.sourceInformation(`$composer`, "C138@9505L10,138@9468L60,139@9561L533:NotebookApp.kt#o3ivwv")
        if (changed and 0x11 xor 0x10 != 0 || !`$composer`.skipping) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(99538713, changed, -1, "cn.dravitro.route.ui.screens.NotebookApp.<anonymous>.<anonymous>.<anonymous>.<anonymous> (NotebookApp.kt:138)")
            }
            TextKt.Text__4IGK_g(
                "这次，用哪条路线？",
                null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                MaterialTheme.INSTANCE.getTypography(`$composer`, MaterialTheme.`$stable`).titleMedium,
                `$composer`,
                6, 0, 65534,
            )
            // 8 dp of space between the two buttons.
            val horizontalArrangement = Arrangement.INSTANCE.spacedBy_0680j_4(Dp.constructor_impl(8f)) as Arrangement.Horizontal
            // Worked value: 48 shr 3 = 6, 6 and 0xe = 6, 6 and 0x70 = 0, so rowMeasurePolicy
            // receives 6.
            val rowChanged = 48
            ComposerKt.sourceInformationMarkerStart(`$composer`, 693286680, "CC(Row)P(2,1,3)99@5018L58,100@5081L130:Row.kt#2w3rfo")
            val rowModifier: Modifier = Modifier.Companion
            val verticalAlignment = Alignment.Companion.Top
            val measurePolicy: MeasurePolicy = RowKt.rowMeasurePolicy(
                horizontalArrangement,
                verticalAlignment,
                `$composer`,
                rowChanged shr 3 and 0xe or (rowChanged shr 3 and 0x70),
            )
            ComposerKt.sourceInformationMarkerStart(`$composer`, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
            val compositeKeyHash = ComposablesKt.getCurrentCompositeKeyHash(`$composer`, 0)
            val localMap: CompositionLocalMap = `$composer`.currentCompositionLocalMap
            val materialized = ComposedModifierKt.materializeModifier(`$composer`, rowModifier)
            val factory = ComposeUiNode.Companion.Constructor
            ComposerKt.sourceInformationMarkerStart(`$composer`, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
            // invalidApplier is called when the composer's applier is not an Applier.
            if (`$composer`.applier !is Applier<*>) {
                ComposablesKt.invalidApplier()
            }
            `$composer`.startReusableNode()
            // A new layout node is created only on first insertion. On recomposition the existing
            // node is reused.
            if (`$composer`.inserting) {
                `$composer`.createNode(factory)
            } else {
                `$composer`.useNode()
            }
            val updater = Updater.constructor_impl(`$composer`)
            // The node is updated in this order: measure policy, composition locals, key hash,
            // then modifier.
            Updater.set_impl_2(updater, measurePolicy, ComposeUiNode.Companion.SetMeasurePolicy)
            Updater.set_impl_2(updater, localMap, ComposeUiNode.Companion.SetResolvedCompositionLocals)
            val setCompositeKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
            // The key hash is written on insert, or when it differs from the remembered value.
            // This avoids redundant node updates.
            if (updater.inserting || updater.rememberedValue() != compositeKeyHash) {
                updater.updateRememberedValue(compositeKeyHash)
                updater.apply(compositeKeyHash, setCompositeKeyHash)
            }
            Updater.set_impl_2(updater, materialized, ComposeUiNode.Companion.SetModifier)
            ComposerKt.sourceInformationMarkerStart(`$composer`, -407840262, "C101@5126L9:Row.kt#2w3rfo")
            val rowScope: RowScope = RowScopeInstance.INSTANCE
            ComposerKt.sourceInformationMarkerStart(`$composer`, 2141209706, "C140@9776L166,140@9653L290,143@10052L7,143@9980L80:NotebookApp.kt#o3ivwv")
            // Both buttons get weight 1f, so they split the row width equally.
            val defaultModifier = RowScope.`weight$default`(rowScope, Modifier.Companion, 1.0f, false, 2, null)
            // Default route is enabled only when unlocked and the selected school has a
            // defaultRouteId.
            val defaultEnabled = !state.locked && state.school?.defaultRouteId != null
            `$composer`.startReplaceGroup(346169640)
            ComposerKt.sourceInformation(`$composer`, "CC(remember):NotebookApp.kt#9igjgp")
            // Keyed on the state instance because the lambda reads state.school when clicked, not
            // when composed.
            val invalid = `$composer`.changedInstance(state) or `$composer`.changed(onAction)
            val remembered = `$composer`.rememberedValue()
            val onDefault = (if (!invalid && remembered !== Composer.Companion.Empty) {
                remembered
            } else {
                // School and route id are checked again at click time. If either is null, no
                // action is sent.
                val value: () -> Unit = {
                    val school: SchoolPreset? = state.school
                    if (school != null) {
                        val routeId = school.defaultRouteId
                        if (routeId != null) {
                            onAction(UiAction.Select(school.id, routeId))
                        }
                    }
                }
                `$composer`.updateRememberedValue(value)
                value
            }) as () -> Unit
            `$composer`.endReplaceGroup()
            NotebookKt.ActionButton("使用默认路线", defaultModifier, defaultEnabled, true, onDefault, `$composer`, 3078, 0)
            val otherModifier = RowScope.`weight$default`(rowScope, Modifier.Companion, 1.0f, false, 2, null)
            // Choosing another route depends only on the lock, not on a school being selected.
            val otherEnabled = !state.locked
            `$composer`.startReplaceGroup(346178313)
            ComposerKt.sourceInformation(`$composer`, "CC(remember):NotebookApp.kt#9igjgp")
            val invalidTab = `$composer`.changed(tabState)
            val rememberedTab = `$composer`.rememberedValue()
            val onOther = (if (!invalidTab && rememberedTab !== Composer.Companion.Empty) {
                rememberedTab
            } else {
                // Switches to tab 1 without dispatching any action.
                val value: () -> Unit = { tabState.intValue = 1 }
                `$composer`.updateRememberedValue(value)
                value
            }) as () -> Unit
            `$composer`.endReplaceGroup()
            NotebookKt.ActionButton("选择其他路线", otherModifier, otherEnabled, false, onOther, `$composer`, 6, 8)
            // These end calls close, in reverse order, the markers opened for the row body, the
            // row scope, the node, the layout and the row. endNode must sit between the row-scope
            // and node markers.
            ComposerKt.sourceInformationMarkerEnd(`$composer`)
            ComposerKt.sourceInformationMarkerEnd(`$composer`)
            `$composer`.endNode()
            ComposerKt.sourceInformationMarkerEnd(`$composer`)
            ComposerKt.sourceInformationMarkerEnd(`$composer`)
            ComposerKt.sourceInformationMarkerEnd(`$composer`)
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
