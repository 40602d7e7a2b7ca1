/*
 * Runs update checks and downloads on a coroutine scope and publishes every step as one
 * UpdateState flow for the UI. Checks and downloads both go through start, which records a single
 * running job, and each public entry point refuses to begin while that job is set. Each run takes
 * a new request number and compares it again after suspending, dropping its result once cancel or
 * a newer run has raised the counter. The companion get builds one shared instance whose day store
 * keeps the last check day in shared preferences.
 */
package cn.dravitro.route.update

import android.content.Context
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the update lifecycle for the process. Backend errors are reduced to fixed Chinese UI
 * messages, and a request counter ensures that only the latest request may publish its result.
 */
class UpdateController internal constructor(
    private val scope: CoroutineScope,
    private val backend: UpdateBackend,
    private val days: UpdateDayStore,
    private val today: () -> String = { LocalDate.now().toString() },
) {
    private val mutableState = MutableStateFlow(UpdateState())
    val state: StateFlow<UpdateState> = mutableState.asStateFlow()

    // Non-null while a check or download runs; request only grows, and a run may publish only
    // while it still equals that run's generation.
    private var job: Job? = null
    private var request = 0L

    init {
        // Cancellation is rethrown so cancelling the scope still stops initialization.
        scope.launch {
            try {
                backend.initialize()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Initialization failures are ignored.
            }
        }
    }

    /** Starts at most one automatic check per local day; manual checks ignore that limit. */
    fun checkAutomatically() {
        if (job != null) return
        val day = today()
        if (days.lastCheckDay == day) return
        // The day is stored before the check runs, so a failed automatic check still uses up
        // today's attempt.
        days.lastCheckDay = day
        check(automatic = true)
    }

    /** Forces a user-initiated check. Automatic failures do not alter UI state. */
    fun checkManually() {
        if (job != null) return
        // Recording the day here also makes any later automatic call on the same day return early.
        days.lastCheckDay = today()
        check(automatic = false)
    }

    private fun check(automatic: Boolean) {
        // Captured before CHECKING replaces it, so an automatic failure can restore it and a
        // finished download can survive a repeat check.
        val previous = state.value
        val generation = ++request
        mutableState.value = UpdateState(phase = UpdatePhase.CHECKING)
        start(generation) {
            @Suppress("TooGenericExceptionCaught")
            try {
                val manifest = backend.check()
                // A cancel or newer request during backend.check makes this result stale, so it is
                // dropped.
                if (generation != request) return@start
                val next = if (manifest.isNewerThan(backend.installedVersionCode)) {
                    // Same manifest as an already READY download keeps that state and its file
                    // instead of asking to download again.
                    if (previous.phase == UpdatePhase.READY && previous.manifest == manifest) previous
                    else UpdateState(phase = UpdatePhase.AVAILABLE, manifest = manifest, promptPending = automatic)
                } else {
                    UpdateState(message = if (automatic) null else "当前已是最新版本")
                }
                mutableState.value = next
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Automatic failures silently restore the earlier state; manual ones show an
                // error, with a separate message for UpdateIdentityException.
                if (generation == request) mutableState.value = if (automatic) previous
                else UpdateState(
                    phase = UpdatePhase.ERROR,
                    message = if (error is UpdateIdentityException)
                        "当前安装包无法验证更新身份，请使用维护者提供的同签名版本。"
                    else "暂时无法检查更新，请检查网络后重试。",
                )
            }
        }
    }

    /** Downloads the selected manifest's file and reports it ready once the backend returns it. */
    fun download() {
        if (job != null) return
        // Downloading needs a manifest, so it can start only from a phase that may carry one.
        if (state.value.phase !in setOf(UpdatePhase.AVAILABLE, UpdatePhase.ERROR, UpdatePhase.READY)) return
        val manifest = state.value.manifest ?: return
        val generation = ++request
        mutableState.value =
            UpdateState(phase = UpdatePhase.DOWNLOADING, manifest = manifest)
        start(generation) {
            @Suppress("TooGenericExceptionCaught")
            try {
                val target = backend.download(manifest) { bytes ->
                    scope.launch {
                        // Progress updates are posted to the scope and applied only while this
                        // generation is still downloading, so late callbacks after cancel or
                        // completion are ignored.
                        if (generation == request && state.value.phase == UpdatePhase.DOWNLOADING) {
                            mutableState.value = state.value.copy(downloadedBytes = bytes)
                        }
                    }
                }
                if (generation == request) {
                    mutableState.value = UpdateState(
                        phase = UpdatePhase.READY,
                        manifest = manifest,
                        file = target,
                        downloadedBytes = manifest.bytes,
                    )
                } else {
                    // A superseded download still finished, so its file is removed rather than
                    // left behind.
                    target.delete()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                if (generation == request) mutableState.value = UpdateState(
                    phase = UpdatePhase.ERROR,
                    manifest = manifest,
                    message = "下载未完成或校验失败，请检查网络后重新下载。",
                )
            }
        }
    }

    private fun start(generation: Long, block: suspend () -> Unit) {
        // LAZY ensures job is assigned before the body runs; under Main.immediate an eager body
        // could finish first, clear job in finally, and then be overwritten by an already finished
        // job.
        val nextJob = scope.launch(start = CoroutineStart.LAZY) {
            try {
                block()
            } finally {
                // Only the current generation clears job, so an older cancelled run finishing late
                // cannot clear a newer run's job.
                if (generation == request) job = null
            }
        }
        job = nextJob
        nextJob.start()
    }

    /** Cancels the current job; an older result can no longer replace the state. */
    fun cancel() {
        // Raising the counter first makes the cancelled run's catch, finally and queued progress
        // updates all see a mismatch.
        ++request
        job?.cancel()
        job = null
        val previous = state.value
        // A known manifest returns the UI to AVAILABLE, otherwise to the default state.
        mutableState.value = previous.manifest?.let {
            UpdateState(phase = UpdatePhase.AVAILABLE, manifest = it)
        } ?: UpdateState()
    }

    /** Keeps the current result but clears promptPending so the prompt closes. */
    fun dismissPrompt() {
        mutableState.value = state.value.copy(promptPending = false)
    }

    /** Shows an installation message while a downloaded update is ready. */
    fun installationMessage(message: String) {
        if (state.value.phase == UpdatePhase.READY) {
            mutableState.value = state.value.copy(message = message)
        }
    }

    companion object {
        @Volatile
        private var instance: UpdateController? = null

        /** Returns the single process-wide controller and creates it lazily. */
        fun get(context: Context): UpdateController {
            // Double-checked locking on the @Volatile field builds the instance only once.
            instance?.let { return it }
            return synchronized(this) {
                instance ?: run {
                    val appContext = context.applicationContext
                    val preferences = appContext.getSharedPreferences("update-checks", Context.MODE_PRIVATE)
                    UpdateController(
                        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
                        backend = AndroidUpdateBackend(appContext),
                        days = object : UpdateDayStore {
                            override var lastCheckDay: String?
                                get() = preferences.getString("day", null)
                                set(value) { preferences.edit().putString("day", value).apply() }
                        },
                    ).also { instance = it }
                }
            }
        }
    }
}
