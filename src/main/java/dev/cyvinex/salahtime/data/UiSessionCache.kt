package dev.cyvinex.salahtime.data

/**
 * Process-lifetime in-memory cache of UI session state shared between screens.
 */
object UiSessionCache {
    /**
     * Plain unsynchronized vars; reset only by process death, so every flag starts false again on
     * a fresh launch.
     */
    var accountHydrated: Boolean = false

    var me: MeResponse? = null

    /**
     * Defaults to an empty list, never null, so readers need no null check.
     */
    var favorites: List<FavoriteRow> = emptyList()

    var mosqueTimesConfirmed: Boolean = false

    var homeBootstrapped: Boolean = false

    var mapMosqueFocus: MapMosqueFocus? = null

    var citySearchHandoff: CitySearchHandoff? = null

    /** Drops the cached account, as a sign-out does. */
    fun invalidateAccount() {
        me = null
        favorites = emptyList()
        accountHydrated = false
    }
}
