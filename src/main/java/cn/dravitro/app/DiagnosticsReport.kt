package cn.dravitro.app

import android.net.Uri
import android.os.Build

import cn.dravitro.route.runtime.SessionController

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Writes a summary of the session state and device readiness to the chosen document. */
internal suspend fun writeDiagnosticsReport(controller: SessionController, activity: MainActivity, uri: Uri) {
    // State is read once, so every line reflects one snapshot even if the session changes while
    // the file is written.
    val state = controller.state.value
    val readiness = controller.readiness()
    val text = buildString {
        appendLine("轨迹助手 1.0.3")
        appendLine("Android API: ${Build.VERSION.SDK_INT}")
        appendLine("会话: ${state.phase}")
        appendLine("准备中: ${state.preparing}")
        appendLine("清理失败条数: ${state.cleanupFailures.size}")
        appendLine("精确位置: ${readiness.preciseLocationGranted}")
        appendLine("通知: ${readiness.notificationsGranted}")
        appendLine("系统定位: ${readiness.systemLocationEnabled}")
        appendLine("模拟应用选择: ${readiness.mockAppSelected}")
    }
    // If no stream is returned, nothing is written and no error is raised; use closes the writer
    // even when write throws.
    withContext(Dispatchers.IO) { activity.contentResolver.openOutputStream(uri)?.bufferedWriter()?.use { it.write(text) } }
}
