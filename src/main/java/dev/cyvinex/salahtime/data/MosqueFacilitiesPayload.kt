/*
 * Lists a mosque's facilities as nullable flags, so null can mean unstated rather than false.
 */
package dev.cyvinex.salahtime.data

data class MosqueFacilitiesPayload(
    val womensPrayerAvailable: Boolean? = null,
    val parking: Boolean? = null,
    val ablution: Boolean? = null,
    val wheelchairAccess: Boolean? = null,
    val childrensFacilities: Boolean? = null,
)
