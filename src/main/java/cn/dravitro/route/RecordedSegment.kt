package cn.dravitro.route

/**
 * One unbroken run of samples; RecordedTimeline treats the break to the next segment as a gap.
 */
data class RecordedSegment(val samples: List<TimedSample>)
