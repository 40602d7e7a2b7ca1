package cn.dravitro.app

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import cn.dravitro.route.account.AccountAction
import cn.dravitro.route.account.AccountController
import cn.dravitro.route.account.AndroidAccountVault
import cn.dravitro.route.account.HttpsAccountApi
import cn.dravitro.route.data.RouteRepository
import cn.dravitro.route.onboarding.GuideCoordinator
import cn.dravitro.route.onboarding.GuideStore
import cn.dravitro.route.onboarding.guideMayShow
import cn.dravitro.route.runtime.SessionController
import cn.dravitro.route.ui.screens.HelperUiState
import cn.dravitro.route.ui.screens.NotebookApp
import cn.dravitro.route.ui.screens.NotebookState
import cn.dravitro.route.ui.screens.SplashUi
import cn.dravitro.route.ui.screens.UiAction
import cn.dravitro.route.ui.screens.UpdateAction
import cn.dravitro.route.ui.screens.UpdateUiState
import cn.dravitro.route.ui.theme.NotebookTheme
import cn.dravitro.route.update.AndroidUpdateInstallPlatform
import cn.dravitro.route.update.UpdateController
import cn.dravitro.route.update.UpdateInstaller
import cn.dravitro.route.update.updateSessionSafe
import cn.dravitro.route.waypoint.WaypointController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.launch

/** The start: creates the controllers, feeds NotebookApp from their flows and joins every callback. */
class MainActivity : ComponentActivity() {
    internal lateinit var repository: RouteRepository
    internal lateinit var controller: SessionController
    internal lateinit var guide: GuideCoordinator
    internal lateinit var accounts: AccountController
    internal lateinit var updates: UpdateController
    internal lateinit var installer: UpdateInstaller
    internal val waypoints = WaypointController()
    internal val state = mutableStateOf(NotebookState())
    internal val preferences = derivedStateOf { state.value.preferences }
    internal val pendingGpx = mutableStateOf(false)
    internal val exportId = mutableStateOf("")
    internal val exportGpx = mutableStateOf(false)
    private val foreground = mutableStateOf(false)

    internal val importTrackDocument = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { launchTask { repository.importTrack(controller, it, pendingGpx) } }
    }
    internal val importConfigDocument = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { launchTask { repository.importConfig(controller, it) } }
    }
    internal val exportDocument = registerForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        uri?.let { launchTask { repository.exportTrack(exportId, it, exportGpx) } }
    }
    internal val diagnosticsDocument = registerForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        uri?.let { launchTask { writeDiagnosticsReport(controller, this, it) } }
    }
    internal val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        refreshReadiness()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = RouteRepository.create(this)
        controller = SessionController(this, repository)
        guide = GuideCoordinator(GuideStore(this))
        accounts = AccountController(HttpsAccountApi(), AndroidAccountVault(this))
        updates = UpdateController.get(this)
        installer = UpdateInstaller(AndroidUpdateInstallPlatform(this)) {
            updateSessionSafe(state.value.session) && !state.value.busy
        }
        observe()
        if (savedInstanceState == null) updates.checkAutomatically()
        val onAction = NotebookActionBinding(this, controller, guide, accounts, state).invoke()
        setContent {
            NotebookTheme {
                var splash by rememberSaveable { mutableStateOf(true) }
                val current by state
                val guideState by guide.state.collectAsState()
                val observer = remember {
                    LifecycleEventObserver { _, event ->
                        foreground.value = event.targetState.isAtLeast(Lifecycle.State.RESUMED)
                    }
                }
                DisposableEffect(observer) {
                    lifecycle.addObserver(observer)
                    ConnectedDisposeEffect(this@MainActivity, observer, guide, accounts)
                }
                LaunchedEffect(foreground.value, current.busy, current.session) {
                    guide.updateSafety(guideMayShow(foreground.value, current.busy, current.session))
                    accounts.updateSafety(foreground.value && !current.busy, updateSessionSafe(current.session))
                }
                if (splash) {
                    SplashUi { splash = false }
                } else {
                    NotebookApp(
                        state = current,
                        onAction = onAction,
                        onUpdateAction = ::updateAction,
                        guideVisible = guideState.pending,
                        onGuideClose = guide::close,
                        onAccountAction = ::accountAction,
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        installer.onResume()
        refreshReadiness()
    }

    internal fun refreshReadiness() {
        state.value = state.value.copy(readiness = controller.readiness())
    }

    /** Runs one user task; a failure becomes the notebook's error card. */
    internal fun launchTask(block: suspend () -> Unit) {
        lifecycleScope.launch {
            state.value = state.value.copy(busy = true)
            try {
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                state.value = state.value.copy(error = error.message ?: "操作失败")
            } finally {
                state.value = state.value.copy(busy = false)
            }
        }
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun observe() {
        fun <T> follow(flow: Flow<T>, apply: NotebookState.(T) -> NotebookState) {
            lifecycleScope.launch { flow.collect { state.value = state.value.apply(it) } }
        }
        follow(repository.schools) { copy(schools = it) }
        follow(repository.tracks) { copy(tracks = it) }
        follow(repository.preferences) { copy(preferences = it) }
        follow(repository.selectedRoute) { copy(selected = it) }
        follow(controller.state) {
            val helper = it.helper
            copy(session = it, helper = HelperUiState(helper.connected, helper.detail, helper.busy, helper.following, helper.supported))
        }
        follow(combine(updates.state, snapshotFlow { foreground.value }) { update, shown -> UpdateUiState(update = update, foreground = shown) }) {
            copy(update = it)
        }
        follow(accounts.state) { copy(account = it) }
        follow(
            combine(repository.preferences, repository.tracks) { p, tracks -> tracks.firstOrNull { it.id == p.routeId }?.id }
                .mapLatest { id -> id?.let { runCatching { repository.document(it) }.getOrNull() } },
        ) { copy(document = it) }
    }

    private fun updateAction(action: UpdateAction) {
        when (action) {
            UpdateAction.CHECK -> updates.checkManually()
            UpdateAction.DOWNLOAD -> updates.download()
            UpdateAction.CANCEL -> updates.cancel()
            UpdateAction.DISMISS -> updates.dismissPrompt()
            UpdateAction.INSTALL -> lifecycleScope.launch { installUpdate(updates, installer, updates.state.value) }
        }
    }

    private fun accountAction(action: AccountAction) {
        when (action) {
            is AccountAction.Send -> accounts.sendLoginCode(action.email, action.consent)
            is AccountAction.Login -> accounts.login(action.email, action.code, action.consent)
            AccountAction.Claim -> accounts.claimTrial()
            AccountAction.Logout -> accounts.logout(false)
            AccountAction.LogoutAll -> accounts.logout(true)
            AccountAction.LogoutLocal -> accounts.logoutLocal()
            AccountAction.Retry -> { accounts.refreshPolicy(); accounts.restore() }
            AccountAction.BeginDelete -> accounts.beginDelete()
            AccountAction.SendDelete -> accounts.sendDeleteCode()
            is AccountAction.Delete -> accounts.deleteAccount(action.code)
            AccountAction.CancelDelete -> accounts.cancelDelete()
            AccountAction.Close -> accounts.close()
            else -> Unit
        }
    }
}

/** Dispatches every UiAction of the notebook to its handler; failures land in NotebookState.error. */
internal fun notebookAction(
    activity: MainActivity,
    controller: SessionController,
    coordinator: GuideCoordinator,
    accountController: AccountController,
    notebook: MutableState<NotebookState>,
): (UiAction) -> Unit {
    val repository = activity.repository
    fun settings(intent: Intent) = activity.launchTask { activity.startActivity(intent) }
    return { action ->
        when (action) {
            is UiAction.Select -> activity.launchTask { repository.selectRouteAction(action, controller, activity.preferences) }
            UiAction.ContinueGap -> controller.continueGap()
            UiAction.Start -> activity.launchTask { controller.start() }
            UiAction.Pause -> controller.pause()
            UiAction.Resume -> controller.resume()
            UiAction.Stop -> activity.launchTask { controller.stop() }
            is UiAction.Save -> activity.launchTask { controller.saveRecordingAction(action) }
            UiAction.Discard -> controller.discard()
            UiAction.Recover -> activity.launchTask { controller.recover() }
            is UiAction.Rename -> activity.launchTask { repository.renameRouteAction(action, controller) }
            is UiAction.Delete -> activity.launchTask { repository.deleteRouteAction(action, controller) }
            is UiAction.Export -> {
                activity.exportId.value = action.id
                activity.exportGpx.value = action.gpx
                val name = notebook.value.tracks.firstOrNull { it.id == action.id }?.name ?: "track"
                activity.exportDocument.launch(if (action.gpx) "$name.gpx" else "$name.json")
            }
            is UiAction.Import -> {
                activity.pendingGpx.value = action.gpx
                activity.importTrackDocument.launch(arrayOf("*/*"))
            }
            UiAction.ImportConfig -> activity.importConfigDocument.launch(arrayOf("application/json", "*/*"))
            is UiAction.Options -> activity.launchTask { repository.setPlaybackAction(action, controller) }
            is UiAction.Motion -> activity.launchTask { repository.setReduceMotionAction(action) }
            is UiAction.PacedMode -> activity.launchTask { repository.setPacedModeAction(action, controller) }
            is UiAction.ConnectHelper -> activity.launchTask { controller.connectHelper(action.host, action.port, action.token) }
            UiAction.DisconnectHelper -> activity.launchTask { controller.disconnectHelper() }
            UiAction.StartDiagnostic -> activity.launchTask { controller.startDiagnostic() }
            UiAction.RefreshReadiness -> activity.refreshReadiness()
            UiAction.MockSettings -> settings(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
            UiAction.LocationSettings -> settings(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            UiAction.AppSettings -> settings(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null)),
            )
            UiAction.Permissions -> activity.permissionRequest.launch(
                buildList {
                    add(Manifest.permission.ACCESS_FINE_LOCATION)
                    add(Manifest.permission.ACCESS_COARSE_LOCATION)
                    if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
                }.toTypedArray(),
            )
            UiAction.Diagnostics -> activity.diagnosticsDocument.launch("轨迹助手诊断.txt")
            UiAction.ShowAccount -> accountController.open()
            UiAction.ShowGuide -> coordinator.replay()
            UiAction.Record -> activity.launchTask { controller.record() }
            UiAction.DismissError -> notebook.value = notebook.value.copy(error = null)
            is UiAction.WaypointSave -> activity.launchTask {
                saveWaypoint(activity.waypoints, repository, action, controller, activity.preferences)
            }
            is UiAction.WaypointEdit -> activity.launchTask { repository.waypointEditAction(action, activity.waypoints) }
        }
    }
}
