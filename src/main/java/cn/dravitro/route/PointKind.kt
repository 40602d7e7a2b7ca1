package cn.dravitro.route

/**
 * Checkpoints are the named stops; turning points only shape the path between them.
 */
enum class PointKind { CHECKPOINT, TURNING_POINT }
