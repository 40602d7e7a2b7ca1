package cn.dravitro.route.data

/**
 * previewOnly sits beside json, so it can be read without parsing json.
 */
internal data class TrackEntity(
    val id: String,
    val name: String,
    val createdAtMillis: Long,
    val json: String,
    val previewOnly: Boolean,
)
