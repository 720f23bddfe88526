/*
 * Suggests an ordered list of language tags for a country code. The tags come from a per-country
 * table and are limited to the five languages in supported, each paired with its native display
 * name.
 */
package dev.cyvinex.salahtime.i18n

object RegionalLanguages {
    val supported: List<Pair<String, String>> = listOf(
        "en" to "English",
        "hi" to "हिन्दी",
        "te" to "తెలుగు",
        "ur" to "اردو",
        "ar" to "العربية",
    )

    private val bundled = supported.map { it.first }.toSet()

    private val byCountry: Map<String, List<String>> = mapOf(
        "IN" to listOf("hi", "en", "te"),
        "PK" to listOf("ur", "en", "hi"),
        "BD" to listOf("bn", "en", "hi"),
        "SA" to listOf("ar", "en", "ur"),
        "AE" to listOf("ar", "en", "hi"),
        "US" to listOf("en", "es", "fr"),
        "GB" to listOf("en", "ur", "hi"),
        "MY" to listOf("ms", "en", "id"),
        "ID" to listOf("id", "en", "ms"),
    )

    fun forCountry(country: String?): List<String> {
        // Uppercasing lets "in" match "IN". A null code, or one missing from byCountry, falls back
        // to "en", "hi", "te".
        val cc = country?.uppercase() ?: ""
        val suggested = byCountry[cc] ?: listOf("en", "hi", "te")
        // Only languages in supported survive, so "BD" gives "en", "hi"; when none do, the fixed
        // "en", "hi", "te" list is returned.
        return suggested.filter { it in bundled }.distinct().ifEmpty { listOf("en", "hi", "te") }
    }
}
