/*
 * Holds a location fix with its accuracy and capture time in epoch milliseconds.
 */
package dev.cyvinex.salahtime.data

data class LocationPayload(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double = 50.0,
    val timestamp: Long = System.currentTimeMillis(),
)
