package cn.dravitro.route.onboarding

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.dravitro.route.runtime.SessionPhase
import cn.dravitro.route.runtime.SessionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class GuideTest {
    private val job = SupervisorJob()
    private fun coordinator(store: GuideStore) = GuideCoordinator(store, CoroutineScope(Dispatchers.Unconfined + job))
    private fun idle() = runBlocking { while (job.children.any()) job.children.toList().joinAll() }
    private fun GuideCoordinator.settled() = runBlocking { withTimeout(5_000) { state.first { !it.loading } } }

    @Test
    fun opensByItselfOncePerInstallAndOnlyWhileSafe() {
        assertTrue(guideMayShow(foreground = true, busy = false, SessionState()))
        assertFalse(guideMayShow(foreground = false, busy = false, SessionState()))
        assertFalse(guideMayShow(foreground = true, busy = true, SessionState()))
        assertFalse(guideMayShow(foreground = true, busy = false, SessionState(phase = SessionPhase.PLAYING)))

        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val first = coordinator(GuideStore(context))
        val second = coordinator(GuideStore(context))
        first.updateSafety(false)
        first.replay()
        assertEquals(GuidePresentation(), first.state.value)
        first.updateSafety(true)
        second.updateSafety(true)
        assertEquals(listOf(true, false), listOf(first.settled(), second.settled()).map { it.pending }.sortedDescending())
        // A later start of the same install stays closed; replay and close still work.
        val later = coordinator(GuideStore(context)).apply { updateSafety(true) }
        assertEquals(GuidePresentation(loading = false), later.settled())
        later.replay()
        assertTrue(later.state.value.pending)
        later.close()
        assertFalse(later.state.value.pending)
        later.updateSafety(false)
        later.replay()
        assertFalse(later.state.value.pending)
    }

    @Test
    fun refusedAdmissionRetriesCloseWinsAndStorageErrorsShow() {
        var claimed = false
        var reads = 0
        lateinit var guide: GuideCoordinator
        // The screen turns unsafe while the first claim waits for the store: nothing is written.
        guide = coordinator(GuideStore({ if (reads++ == 0) guide.updateSafety(false); claimed }, { claimed = true; true }))
        guide.updateSafety(true)
        idle()
        assertEquals(GuidePresentation() to false, guide.state.value to claimed)
        guide.updateSafety(true)
        assertEquals(GuidePresentation(loading = false, pending = true), guide.settled())
        assertEquals(2, reads)

        // Closing while the claim runs keeps the guide closed, though the claim is recorded.
        var written = false
        guide = coordinator(GuideStore({ guide.close(); false }, { written = true; true }))
        guide.updateSafety(true)
        assertEquals(GuidePresentation(loading = false, pending = false), guide.settled())
        assertTrue(written)

        guide = coordinator(GuideStore({ false }, { false }))
        guide.updateSafety(true)
        assertEquals(GuidePresentation(loading = false, error = GuideStorageException().message), guide.settled())
        guide.dismissError()
        assertEquals(null, guide.state.value.error)
    }
}
