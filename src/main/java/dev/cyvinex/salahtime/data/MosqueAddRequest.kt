/*
 * Describes a proposed new mosque: its name, address, city, coordinates, optional area and notes,
 * and a default kind tag.
 */
package dev.cyvinex.salahtime.data

data class MosqueAddRequest(
    val kind: String = "mosque_add",
    val name: String,
    val address: String,
    val city: String,
    val area: String? = null,
    val latitude: Double,
    val longitude: Double,
    val notes: String? = null,
)
