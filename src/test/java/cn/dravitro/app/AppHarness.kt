package cn.dravitro.app

import android.Manifest
import android.app.AppOpsManager
import android.app.Application
import android.content.Context
import android.location.LocationManager
import android.os.Looper
import android.os.Process
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Grants what a user grants on a device: permissions, system location, this app as mock-location app. */
internal fun grantUserSettings() {
    val app = ApplicationProvider.getApplicationContext<Application>()
    shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.POST_NOTIFICATIONS,
    )
    shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(true)
    shadowOf(app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager)
        .setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
}

/** Lets [millis] of app time pass, as a user waiting before the next tap. */
internal fun ComposeTestRule.settle(millis: Long = 2_000) = repeat((millis / 100).toInt()) {
    Thread.sleep(10)
    mainClock.advanceTimeBy(100)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    waitForIdle()
}

/** Taps the first clickable node showing or described by [text]. */
internal fun ComposeTestRule.tap(text: String) {
    val node = onAllNodes((hasText(text) or hasContentDescription(text)) and hasClickAction())[0]
    runCatching { node.performScrollTo() }
    node.performClick()
    settle(500)
}

/** Types [value] into the text field labelled [label]. */
internal fun ComposeTestRule.type(label: String, value: String) {
    val field = onAllNodes(hasText(label) and hasSetTextAction())[0]
    runCatching { field.performScrollTo() }
    field.performTextInput(value)
    settle(200)
}

/** Every text on screen, in tree order. */
internal fun ComposeTestRule.texts(): List<String> =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
