/*
 * Models every user action the screens can emit as one closed type: cases that need input are data
 * classes carrying it, and the rest are field-free data objects. Because the interface is sealed,
 * an exhaustive `when` can cover all cases without an else branch, and adding a case breaks each
 * such `when` until it handles the new one.
 */
package cn.dravitro.route.ui.screens

sealed interface UiAction {
    data class Select(val school: String, val route: String) : UiAction
    data object ContinueGap : UiAction
    data object Start : UiAction
    data object Pause : UiAction
    data object Resume : UiAction
    data object Stop : UiAction
    data class Save(val name: String) : UiAction
    data object Discard : UiAction
    data object Recover : UiAction
    data class Rename(val id: String, val name: String) : UiAction
    data class Delete(val id: String) : UiAction
    data class Export(val id: String, val gpx: Boolean) : UiAction
    data class Import(val gpx: Boolean) : UiAction
    data object ImportConfig : UiAction
    /**
     * Both values are plain Ints with no range checks here, so any bounds must be enforced where
     * the action is built or handled.
     */
    data class Options(val pace: Int, val laps: Int) : UiAction
    data class Motion(val reduced: Boolean) : UiAction
    data class PacedMode(val paced: Boolean) : UiAction
    data class WaypointSave(val name: String) : UiAction
    data class WaypointEdit(val id: String) : UiAction
    data class ConnectHelper(val host: String, val port: Int, val token: String) : UiAction
    data object DisconnectHelper : UiAction
    data object StartDiagnostic : UiAction
    data object RefreshReadiness : UiAction
    data object MockSettings : UiAction
    data object LocationSettings : UiAction
    data object AppSettings : UiAction
    data object Permissions : UiAction
    data object Diagnostics : UiAction
    data object ShowAccount : UiAction
    data object ShowGuide : UiAction
    data object Record : UiAction
    data object DismissError : UiAction
}
