package cn.dravitro.route.runtime

/**
 * IDLE is the default; the four middle phases make a session active.
 */
enum class SessionPhase { IDLE, PLAYING, PAUSED_PLAYBACK, RECORDING, PAUSED_RECORDING, RECOVERY_REQUIRED }
