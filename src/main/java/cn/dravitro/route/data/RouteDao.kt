/*
 * Room access to the imported config row and the personal tracks.
 */
package cn.dravitro.route.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RouteDao {
    @Query("SELECT * FROM config WHERE id = 0")
    fun observeConfig(): Flow<ConfigEntity?>

    @Query("SELECT * FROM tracks ORDER BY createdAtMillis DESC")
    fun observeTracks(): Flow<List<TrackEntity>>

    @Query("SELECT * FROM tracks WHERE id = :id")
    suspend fun track(id: String): TrackEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putConfig(config: ConfigEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putTrack(track: TrackEntity)

    /** Returns the number of rows changed: 0 when the track no longer exists. */
    @Query("UPDATE tracks SET name = :name, json = :json WHERE id = :id")
    suspend fun renameTrack(id: String, name: String, json: String): Int

    @Query("DELETE FROM tracks WHERE id = :id")
    suspend fun deleteTrack(id: String)
}
