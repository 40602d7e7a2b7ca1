/*
 * Decides whether the first-use guide opens automatically, and publishes the result as
 * GuidePresentation state. While loading, safety reports start at most one claim at a time against
 * GuideStore. Choices made through replay or close take priority over the claim result, and a
 * failed claim ends loading with an error.
 */
package cn.dravitro.route.onboarding

import androidx.lifecycle.ViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class GuideCoordinator(
    private val store: GuideStore,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
) : ViewModel() {
    private val mutableState = MutableStateFlow(GuidePresentation())
    val state: StateFlow<GuidePresentation> = mutableState.asStateFlow()
    private var claiming = false
    /**
     * Volatile because the admission check reads it on the IO thread inside claimAutomatic.
     */
    @Volatile private var safe = false
    private var interacted = false
    fun updateSafety(allowed: Boolean) {
        safe = allowed
        if (!allowed || claiming || !state.value.loading) return
        claiming = true
        scope.launch {
            try {
                // Set when the claim was refused because the screen became unsafe meanwhile.
                var admissionDenied = false
                // Safety is checked again under the store's lock, so a screen that became unsafe
                // writes nothing and stays loading.
                val claimed = store.claimAutomatic { safe.also { if (!it) admissionDenied = true } }
                // Opens the guide only when this claim wrote the flag, unless replay or close has
                // already chosen.
                if (!admissionDenied) mutableState.value = state.value.copy(loading = false, pending = if (interacted) state.value.pending else claimed)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                mutableState.value = state.value.copy(loading = false, error = GuideStorageException().message)
            } finally {
                claiming = false
                // Retries when safety returned while the refused claim was finishing.
                if (safe && state.value.loading) updateSafety(true)
            }
        }
    }
    fun replay() { if (safe) { interacted = true; mutableState.value = state.value.copy(pending = true) } }
    fun close() { interacted = true; mutableState.value = state.value.copy(pending = false) }
    fun dismissError() { mutableState.value = state.value.copy(error = null) }
    override fun onCleared() { scope.cancel() }
}
