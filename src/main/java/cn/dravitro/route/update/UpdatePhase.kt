/*
 * Stages of the update flow carried in UpdateState.phase.
 */
package cn.dravitro.route.update

enum class UpdatePhase { IDLE, CHECKING, AVAILABLE, DOWNLOADING, READY, ERROR }
