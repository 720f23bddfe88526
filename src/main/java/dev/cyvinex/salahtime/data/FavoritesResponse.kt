/*
 * Wraps the favourites list, which is empty when none is given.
 */
package dev.cyvinex.salahtime.data

data class FavoritesResponse(
    val favorites: List<FavoriteRow> = emptyList()
)
