/*
 * Builds a fixed in-memory list of MosqueSummary entries from a slug, name, address and
 * coordinates through entry, and lets callers tell those IDs apart from any others by their
 * prefix.
 */
package dev.cyvinex.salahtime.data

/**
 * Hand-picked landmark mosques worldwide, bundled in the app. IDs carry [ID_PREFIX] so
 * [isFeaturedId] can recognise them.
 */
object ProminentMosques {

    /**
     * Every built ID and every isFeaturedId match depend on this value, so an ID saved with a
     * different prefix would stop matching.
     */
    const val ID_PREFIX = "featured:"

    /**
     * Built once, when the object is first accessed, and callers receive entries in this order;
     * coordinates are decimal degrees, negative for south and west, as with Jakarta at -6.1702.
     */
    val list: List<MosqueSummary> = listOf(
        entry("mecca", "Masjid al-Haram", "Makkah, Saudi Arabia", 21.4225, 39.8262),
        entry("madina", "Masjid an-Nabawi", "Madinah, Saudi Arabia", 24.4672, 39.6111),
        entry("aqsa", "Al-Aqsa Mosque", "Jerusalem", 31.7760, 35.2358),
        entry("quba", "Masjid Quba", "Madinah, Saudi Arabia", 24.4397, 39.6167),
        entry("qiblatain", "Masjid al-Qiblatain", "Madinah, Saudi Arabia", 24.4847, 39.5811),

        entry("delhi-jama", "Jama Masjid", "Delhi, India", 28.6507, 77.2334),
        entry("lahore-badshahi", "Badshahi Mosque", "Lahore, Pakistan", 31.5881, 74.3102),
        entry("faisal", "Faisal Mosque", "Islamabad, Pakistan", 33.7297, 73.0373),

        entry("istanbul-blue", "Sultan Ahmed Mosque (Blue Mosque)", "Istanbul, Turkey", 41.0054, 28.9768),

        entry("abudhabi-sheikh", "Sheikh Zayed Grand Mosque", "Abu Dhabi, UAE", 24.4129, 54.4750),

        entry("casablanca-hassan", "Hassan II Mosque", "Casablanca, Morocco", 33.6086, -7.6328),

        entry("damascus-umayyad", "Umayyad Mosque", "Damascus, Syria", 33.5113, 36.3065),

        entry("kl-national", "National Mosque of Malaysia", "Kuala Lumpur, Malaysia", 3.1418, 101.6916),
        entry("jakarta-istiqlal", "Istiqlal Mosque", "Jakarta, Indonesia", -6.1702, 106.8315),

        entry("cairo-alazhar", "Al-Azhar Mosque", "Cairo, Egypt", 30.0459, 31.2626),

        entry("cordoba", "Mosque-Cathedral of Córdoba", "Córdoba, Spain", 37.8789, -4.7794),

        entry("paris-grand", "Grand Mosque of Paris", "Paris, France", 48.8422, 2.3553),

        entry("london-east", "East London Mosque", "London, UK", 51.5183, -0.0617),

        entry("detroit-mcc", "Islamic Center of America", "Dearborn, USA", 42.3220, -83.1762),

        entry("kualalumpur-sultan", "Sultan Salahuddin Abdul Aziz Mosque", "Shah Alam, Malaysia", 3.0738, 101.5183),
    )

    /**
     * Looks only at the prefix: "featured:mecca" matches, and so would any other text after
     * "featured:".
     */
    fun isFeaturedId(id: String): Boolean = id.startsWith(ID_PREFIX)

    /**
     * Prepends the prefix to the slug, so "quba" becomes "featured:quba", and sets source to
     * "featured"; nothing here checks slugs for duplicates.
     */
    private fun entry(slug: String, name: String, address: String, lat: Double, lng: Double): MosqueSummary =
        MosqueSummary(
            id = "$ID_PREFIX$slug",
            name = name,
            address = address,
            latitude = lat,
            longitude = lng,
            source = "featured",
        )
}
