/*
 * Holds an immutable snapshot of a route session: its phase, progress, draft, cleanup backlog and
 * helper. @ConsistentCopyVisibility makes copy() internal like the constructor, so only this
 * module can create or copy one.
 */
package cn.dravitro.route.runtime

import cn.dravitro.route.SamplePosition
import cn.dravitro.route.TimedSample
import cn.dravitro.route.data.TrackDocument
import cn.dravitro.route.device.HelperState

/**
 * With all defaults, no session runs, nothing waits for saving or cleanup and no helper is linked.
 */
@ConsistentCopyVisibility
data class SessionState internal constructor(
    val phase: SessionPhase = SessionPhase.IDLE,
    val preparing: Boolean = false,
    val message: String = "",
    val position: SamplePosition? = null,
    val blockedGapIndex: Int? = null,
    val lastRecorded: TimedSample? = null,
    val sampleCount: Int = 0,
    internal val draft: TrackDocument? = null,
    val cleanupFailures: List<String> = emptyList(),
    val helperCleanupOutstanding: Boolean = false,
    val helper: HelperState = HelperState(),
) {
    /**
     * True only for the four playback and recording phases; preparing is ignored here.
     */
    val active: Boolean get() = phase != SessionPhase.IDLE && phase != SessionPhase.RECOVERY_REQUIRED
}
