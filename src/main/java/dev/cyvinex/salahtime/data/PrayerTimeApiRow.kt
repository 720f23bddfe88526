/*
 * Prayer row whose name, label and local time are all required, non-null strings.
 */
package dev.cyvinex.salahtime.data

data class PrayerTimeApiRow(
    val prayer: String,
    val label: String,
    val localTime: String
)
