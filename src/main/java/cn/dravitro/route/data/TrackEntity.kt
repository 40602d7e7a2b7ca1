/*
 * Room row for the tracks table, keyed by a string id, storing a JSON string beside name, creation
 * time and preview flag.
 */
package cn.dravitro.route.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "tracks")
data class TrackEntity(
    @PrimaryKey val id: String,
    val name: String,
    val createdAtMillis: Long,
    val json: String,
    val previewOnly: Boolean,
)
