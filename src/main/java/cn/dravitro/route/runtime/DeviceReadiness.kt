/*
 * Holds four yes/no device checks; data-class equality compares all four.
 */
package cn.dravitro.route.runtime

data class DeviceReadiness(
    val preciseLocationGranted: Boolean,
    val notificationsGranted: Boolean,
    val mockAppSelected: Boolean,
    val systemLocationEnabled: Boolean
)
