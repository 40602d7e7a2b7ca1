/*
 * Tests WaypointCapture's three-second averaging of location fixes and the drag reordering of its
 * rows in WaypointUi. The first test hands runTest's TestScope to the capture, so the collection
 * window ends only when advanceTimeBy moves virtual time. Fix timestamps are passed separately, as
 * milliseconds. The second test renders WaypointUi with the capture's move and setClosed callbacks
 * on an Unconfined scope and drags a row twice.
 */
package cn.dravitro.route.waypoint

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.dravitro.route.GeoPoint
import cn.dravitro.route.ui.screens.WaypointUi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

// Robolectric keeps the coroutine Main lookup from touching the plain Android classes.
@RunWith(AndroidJUnit4::class)
@OptIn(ExperimentalCoroutinesApi::class)
class WaypointCaptureTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * One degree of latitude is taken as 111 195 m, so north(3.0) lies about 0.000027 degrees
     * north of 31.0.
     */
    private fun north(metres: Double) = GeoPoint(31.0 + metres / 111_195.0, 121.0)

    @Test
    fun aMarkAveragesTheGoodFixesOfItsThreeSeconds() = runTest {
        val capture = WaypointCapture(this)
        val state = capture.state
        // No fix, a fix without accuracy, and one coarser than 10 m cannot start a mark.
        capture.mark()
        capture.onLocation(north(0.0), null, 500)
        capture.mark()
        capture.onLocation(north(0.0), 12f, 600)
        capture.mark()
        assertFalse(state.value.collecting)

        capture.onLocation(north(0.0), 6f, 1_000)
        capture.mark()
        capture.mark()
        capture.onLocation(north(3.0), 6f, 2_000)
        capture.onLocation(north(9.0), 11f, 2_500)
        capture.onLocation(north(6.0), 6f, 4_000)
        // The samples kept are 0 m, 3 m and 6 m. The 11 m fix is too coarse, and the fix at 4 001
        // ms falls more than three seconds after the 1 000 ms start.
        capture.onLocation(north(30.0), 1f, 4_001)
        assertEquals(3, state.value.bufferedSamples)
        // Undo while the first mark is still collecting leaves it running.
        capture.undo()
        advanceTimeBy(2_999)
        assertTrue(state.value.collecting)
        advanceTimeBy(2)
        val mark = state.value.points.single()
        assertEquals(3, mark.sampleCount)
        assertEquals(north(3.0).latitude, mark.point.latitude, 1e-9)
        // The mean of 0, 3 and 6 m is 3 m, and three 6 m fixes combine to 6/√3 ≈ 3.46 m.
        assertEquals(6f / Math.sqrt(3.0).toFloat(), mark.accuracyMeters, 1e-4f)
        assertFalse(state.value.canFinish)

        // A lone very precise fix is floored at 0.1 m; a reset drops a mark still collecting.
        capture.onLocation(north(50.0), 0.05f, 10_000)
        capture.mark()
        advanceTimeBy(3_001)
        assertEquals(listOf(3 to false, 1 to false), state.value.points.map { it.sampleCount to it.coarse })
        assertEquals(0.1f, state.value.points[1].accuracyMeters)
        assertTrue(state.value.canFinish)
        capture.move(0, 1)
        assertEquals(north(50.0), state.value.points[0].point)
        // After the move the 3-sample mark is last, and undo drops it, so undo goes by row
        // position rather than by the order the marks were taken.
        capture.undo()
        assertEquals(listOf(1), state.value.points.map { it.sampleCount })
        capture.mark()
        capture.reset()
        advanceTimeBy(3_001)
        // The mark still pending at reset never lands, even after its window would have closed.
        assertEquals(WaypointCaptureState(), state.value)
    }

    @Test
    fun aRowDraggedAgainMovesOnFromItsNewSlot() {
        val capture = WaypointCapture(CoroutineScope(Dispatchers.Unconfined))
        capture.loadForEdit("r", "操场", listOf(north(0.0), north(10.0), north(20.0)), false)
        compose.setContent {
            val state by capture.state.collectAsState()
            Column { WaypointUi(state, false, {}, {}, {}, {}, capture::move, capture::setClosed) {} }
        }
        // The first point is long-press dragged down one row, then its row is dragged down again.
        for (slot in 0..1) {
            // On the second pass, drag-1 is the row the first point moved into.
            val handle = compose.onNodeWithTag("drag-$slot")
            handle.performTouchInput { down(center) }
            compose.mainClock.advanceTimeBy(1_000)
            handle.performTouchInput {
                moveBy(Offset(0f, 70.dp.toPx()))
                up()
            }
        }
        assertEquals(listOf(north(10.0), north(20.0), north(0.0)), capture.state.value.points.map { it.point })
    }
}
