/*
 * Keeps the arguments of one notebookAppLambda call so the call can be repeated later. The object
 * is a (Composer, Int) function that forwards all nine stored values, then its own two parameters.
 */
package cn.dravitro.route.ui.screens

import androidx.compose.runtime.Composer

// Re-runs the screen body with its captured arguments and the given composer
class NotebookAppRestartLambda(
    private val state: NotebookState,
    private val onSelect: (String) -> Unit,
    private val index: Int,
    private val onChange: (String) -> Unit,
    private val enabled: Boolean,
    private val onClick: () -> Unit,
    private val onValue: (String) -> Unit,
    private val value1: Int, private val value2: Int
) : (Composer, Int) -> Unit {
    /**
     * The argument order must match notebookAppLambda's parameter list, and p1 and p2 are passed
     * last without change.
     */
    override fun invoke(p1: Composer, p2: Int) { notebookAppLambda(state, onSelect, index, onChange, enabled, onClick, onValue, value1, value2, p1, p2) }
}
