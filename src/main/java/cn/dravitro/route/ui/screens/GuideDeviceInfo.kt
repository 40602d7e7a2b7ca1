/*
 * Snapshots the manufacturer, model and Android release from Build, and flags a device whose
 * manufacturer or model contains any of three brand substrings.
 */
package cn.dravitro.route.ui.screens

import android.os.Build

import java.util.Locale

internal data class GuideDeviceInfo(
    val manufacturer: String,
    val model: String,
    val androidVersion: String,
) {
    val xiaomiFamily: Boolean
        get() =
            listOf("xiaomi", "redmi", "poco").any {
                // Lowercasing with Locale.ROOT makes the substring match ignore case, whatever the
                // user's locale.
                manufacturer.lowercase(Locale.ROOT).contains(it) ||
                    model.lowercase(Locale.ROOT).contains(it)
            }

    companion object {
        fun current(): GuideDeviceInfo =
            GuideDeviceInfo(
                manufacturer = Build.MANUFACTURER,
                model = Build.MODEL,
                androidVersion = Build.VERSION.RELEASE,
            )
    }
}
