/*
 * Streams location fixes from the system LocationManager to a callback as a point, an optional
 * accuracy, a millisecond timestamp and the provider name. start registers one listener on GPS, or
 * on the network provider if GPS is off, with updates at most every 500 ms and no distance filter,
 * and stop unregisters it; callbacks arrive on the main looper.
 */
package cn.dravitro.route.waypoint

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper

import cn.dravitro.route.GeoPoint

class AndroidWaypointLocation(
    context: Context,
    private val onSample: (GeoPoint, Float?, Long, String?) -> Unit,
) {
    private val manager = context.getSystemService(LocationManager::class.java)!!
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Accuracy is null when the fix carries none; the timestamp is elapsed realtime, so
     * 2_500_000_000 ns becomes 2500 ms.
     */
    private val listener = LocationListener { location: Location ->
        onSample(
            GeoPoint(location.latitude, location.longitude),
            location.accuracy.takeIf { location.hasAccuracy() },
            location.elapsedRealtimeNanos / 1_000_000,
            location.provider,
        )
    }

    // Prefers GPS, falls back to the network provider.
    @SuppressLint("MissingPermission")
    fun start() {
        // When neither provider is enabled no request is made and onSample is never called.
        when {
            manager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> {
                manager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    500L,
                    0f,
                    listener,
                    handler.looper,
                )
            }
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> {
                manager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    500L,
                    0f,
                    listener,
                    handler.looper,
                )
            }
        }
    }

    fun stop() {
        manager.removeUpdates(listener)
    }
}
