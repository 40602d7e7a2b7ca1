package cn.dravitro.route

/**
 * blockedGap is set while playback holds at an unacknowledged gap.
 */
data class RecordedPosition(val position: SamplePosition, val blockedGap: TrackGap? = null)
