/*
 * Holds guideUiContent's seven arguments and replays the call when invoked with a Composer and
 * change mask.
 */
package cn.dravitro.route.ui.screens

import androidx.compose.runtime.Composer

private class GuideUiContentLambda(private val first: String,
                           private val flag: Boolean,
                           private val second: String,
                           private val third: String,
                           private val onClick: () -> Unit,
                           private val changed: Int,
                           private val changed1: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * p1 must be a Composer and p2 an Int, or the casts throw ClassCastException.
     */
    override fun invoke(p1: Any?, p2: Any?) =
        guideUiContent(first, flag, second, third, onClick, changed, changed1, p1 as Composer, p2 as Int)
}
