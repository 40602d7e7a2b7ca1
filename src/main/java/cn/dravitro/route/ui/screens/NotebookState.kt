/*
 * Gathers the route notebook screen's data into one immutable state and recomputes the derived
 * values on every read. The preference ids select the school and route, locked and updateUi gate
 * actions on the session and busy flag, and missing lists the setup steps still outstanding.
 */
package cn.dravitro.route.ui.screens

import cn.dravitro.route.RouteDefinition
import cn.dravitro.route.SchoolPreset
import cn.dravitro.route.account.AccountState
import cn.dravitro.route.data.RouteAvailability
import cn.dravitro.route.data.RoutePreferences
import cn.dravitro.route.data.SelectedRouteState
import cn.dravitro.route.data.TrackDocument
import cn.dravitro.route.data.TrackEntity
import cn.dravitro.route.runtime.DeviceReadiness
import cn.dravitro.route.runtime.SessionPhase
import cn.dravitro.route.runtime.SessionState
import cn.dravitro.route.update.updateSessionSafe

internal data class NotebookState(
    val schools: List<SchoolPreset> = emptyList(),
    val tracks: List<TrackEntity> = emptyList(),
    val preferences: RoutePreferences = RoutePreferences(),
    val selected: SelectedRouteState = SelectedRouteState(
        routeId = "",
        availability = RouteAvailability.UNCONFIGURED,
        reason = "正在读取路线",
    ),
    val session: SessionState = SessionState(),
    val readiness: DeviceReadiness = DeviceReadiness(false, false, false, false),
    val document: TrackDocument? = null,
    val error: String? = null,
    val busy: Boolean = false,
    val helper: HelperUiState = HelperUiState(),
    val update: UpdateUiState = UpdateUiState(),
    val account: AccountState = AccountState(),
) {
    val school: SchoolPreset? get() = schools.firstOrNull { it.id == preferences.schoolId }
    val preset: RouteDefinition? get() = schools.flatMap { it.routes }.firstOrNull { it.id == preferences.routeId }
    /**
     * Editing is blocked while a session is active or preparing, or while another operation is
     * busy.
     */
    val locked: Boolean get() = session.active || session.preparing || busy
    /**
     * Install is allowed only if the update state allows it, updateSessionSafe accepts the current
     * session, and nothing is busy.
     */
    val updateUi: UpdateUiState get() = update.copy(installAllowed = update.installAllowed && updateSessionSafe(session) && !busy)
    /**
     * Uses the preset route name first, then a saved track with the same id, then a placeholder.
     */
    val title: String get() = preset?.name ?: tracks.firstOrNull { it.id == preferences.routeId }?.name ?: "请选择路线"
    val missing: List<String> get() = buildList {
        if (!preferences.selectionConfirmed) add("确认要使用的路线")
        // If the ids differ, the availability result belongs to another route, so its reason is
        // held back until the ids match.
        if (selected.routeId != preferences.routeId) add("等待所选路线校验")
        else if (selected.availability != RouteAvailability.READY) add(selected.reason)
        if (!readiness.preciseLocationGranted) add("授予精确位置权限")
        if (!readiness.notificationsGranted) add("允许会话通知")
        if (!readiness.systemLocationEnabled) add("打开系统定位")
        if (!readiness.mockAppSelected) add("在开发者选项中选择本应用为模拟位置应用")
        if (session.phase == SessionPhase.RECOVERY_REQUIRED) add("恢复上次会话清理")
        if (session.draft != null) add("保存或丢弃录制草稿")
    }
}
