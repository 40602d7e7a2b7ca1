package cn.dravitro.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

import cn.dravitro.route.account.AccountController
import cn.dravitro.route.onboarding.GuideCoordinator

class ConnectedDisposeEffect(
    private val activity: MainActivity,
    private val observer: LifecycleEventObserver,
    private val guide: GuideCoordinator,
    private val accounts: AccountController,
) : DisposableEffectResult {
    /** Detaches the lifecycle observer and clears the safety flags. */
    override fun dispose() {
        // The observer is removed first, so no later lifecycle event can reach it once the safety
        // flags are cleared.
        activity.lifecycle.removeObserver(observer)
        // Both coordinators are reset to false on dispose, so no safety flag stays set after the
        // effect leaves.
        guide.updateSafety(false)
        accounts.updateSafety(false, false, false)
    }
}
