/*
 * Cleanup returned by a Compose DisposableEffect. When the effect leaves composition, it removes
 * the lifecycle observer from the activity and calls updateSafety with false on the guide and
 * account controllers.
 */
package cn.dravitro.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import cn.dravitro.route.account.AccountController
import cn.dravitro.route.onboarding.GuideCoordinator

class ConnectedNotebookDisposable(
    val activity: MainActivity,
    val observer: LifecycleEventObserver,
    val guide: GuideCoordinator,
    val accounts: AccountController,
) : DisposableEffectResult {
    override fun dispose() {
        activity.lifecycle.removeObserver(observer)
        guide.updateSafety(false)
        accounts.updateSafety(false, false, false)
    }
}
