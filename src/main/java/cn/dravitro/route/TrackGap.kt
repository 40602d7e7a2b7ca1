/*
 * Records a gap at a given index, spanning from one elapsed-millisecond timestamp to another.
 */
package cn.dravitro.route

data class TrackGap(val index: Int, val fromElapsedMillis: Long, val toElapsedMillis: Long)
