package dev.cyvinex.salahtime.data

/**
 * One display line of a mosque marker. The JSON names are the property names, which the web map
 * also reads.
 */
data class MarkerLineDto(
    val label: String? = null,
    val time: String? = null,
    val prayer: String? = null,
    val needsUpdate: Boolean? = null,
)
