/*
 * The Room database behind RouteRepository: one config table and one track table.
 */
package cn.dravitro.route.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [ConfigEntity::class, TrackEntity::class], version = 1, exportSchema = false)
abstract class RouteDatabase : RoomDatabase() {
    abstract fun routes(): RouteDao
}
