/*
 * Installs a ready update from its manifest and file, and passes the installer's outcome message
 * to the update controller.
 */
package cn.dravitro.app

import cn.dravitro.route.update.UpdateController
import cn.dravitro.route.update.UpdateInstaller
import cn.dravitro.route.update.UpdateState

internal suspend fun installUpdate(
    controller: UpdateController,
    installer: UpdateInstaller,
    ready: UpdateState,
) {
    val outcome = installer.install(ready.manifest ?: return, ready.file ?: return)
    controller.installationMessage(outcome.message)
}
