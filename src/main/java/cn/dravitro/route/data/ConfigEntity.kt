/*
 * The single imported school config row; the fixed id makes every import replace the previous one.
 */
package cn.dravitro.route.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "config")
data class ConfigEntity(
    @PrimaryKey val id: Int = 0,
    val json: String,
)
