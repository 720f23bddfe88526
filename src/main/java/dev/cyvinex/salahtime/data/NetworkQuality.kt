package dev.cyvinex.salahtime.data

/**
 * Reactive network-quality signal.
 *
 * States:
 * - [NetworkQuality.Unknown]  — initial state before the first probe.
 * - [NetworkQuality.Offline]  — ConnectivityManager reports no VALIDATED internet,
 *                                or the network was lost.
 * - [NetworkQuality.Slow]     — validated internet exists, but a probe to the API
 *                                failed, took too long or came back outside 2xx/3xx.
 * - [NetworkQuality.Good]     — validated and probe round-trip within
 *                                [NetworkMonitor.SLOW_PROBE_MS].
 */
enum class NetworkQuality { Unknown, Offline, Slow, Good }
