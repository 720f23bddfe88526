// Stand-in for the API server's mosque endpoints (SalahtimeApi: nearby, search, mosque detail,
// prayer windows, schedule update and confirm, submissions, prayer times, places autocomplete and
// the notification delta). Bodies follow the app's data classes in data/ (NearbyResponse,
// MosqueSummary + MarkerLineDto, SearchResponse, MosqueDetailResponse, PrayerWindowsResponse,
// ScheduleUpdateResponse, SubmissionResponse, PrayerTimesResponse, AutocompleteResponse,
// NotificationDeltaResponse); errors are {"error": "..."} with a 4xx status.
package stubs

import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

class StubMosqueApi(private val server: StubServer) {
    private val state get() = server.state

    /** Guests see mosques within this radius only (NearbyAccess.radiusLimitM). */
    private val guestRadiusM = 5_000

    /** Signed-in users may ask for up to this radius. */
    private val memberRadiusM = 50_000

    /** Places searched by name list mosques within this distance of the place. */
    private val placeRadiusM = 10_000.0

    /** Updates and confirmations need the user this close to the mosque. */
    private val updateDistanceM = 1_000.0

    // ---- nearby -------------------------------------------------------------------------------

    fun nearby(req: StubRequest): StubReply {
        val lat = req.requireDouble("lat")
        val lng = req.requireDouble("lng")
        val user = state.userFor(req.token)
        val limit = if (user == null) guestRadiusM else memberRadiusM
        val asked = (req.qInt("radius") ?: guestRadiusM).coerceIn(1, limit)
        val bootstrap = (req.qInt("bootstrapRadius") ?: asked).coerceIn(1, limit)
        val prayer = prayerParam(req.q("displayPrayer")) ?: prayerParam(req.q("currentPrayer"))
        var found = within(lat, lng, asked.toDouble())
        // Nothing within the asked radius: widen once to the bootstrap radius.
        if (found.isEmpty() && bootstrap > asked) found = within(lat, lng, bootstrap.toDouble())
        val list = found.map { (m, d) -> summary(m, d, prayer) }
        return ok(
            mapOf(
                "mosques" to list,
                "count" to list.size,
                "access" to mapOf("tier" to tier(user), "radiusLimitM" to if (user == null) guestRadiusM else null),
                // There is no outside places source behind this server: a forced refresh has
                // nothing more to fetch.
                "placesExhausted" to if (req.qBool("forcePlaces") == true) true else null,
            ),
        )
    }

    private fun within(lat: Double, lng: Double, radius: Double): List<Pair<Mosque, Double>> =
        state.mosques.values
            .map { it to StubState.distanceM(lat, lng, it.lat, it.lng) }
            .filter { it.second <= radius }
            .sortedBy { it.second }

    private fun prayerParam(raw: String?): String? {
        val p = raw?.trim()?.lowercase() ?: return null
        return p.takeIf { it in StubPrayerTimes.HELD }
    }

    internal fun tier(user: User?): String = if (user == null) "guest" else "member"

    /** A MosqueSummary, with the marker line for [asked] (or the prayer current at the mosque now). */
    internal fun summary(m: Mosque, distance: Double, asked: String?): Map<String, Any?> {
        val now = state.now()
        val day = StubPrayerTimes.today(m.lat, m.lng, m.zone, now)
        val current = currentAt(m, day, now)
        val focus = asked ?: current
        val line = markerLine(m, day, focus)
        val next = StubPrayerTimes.nextKey(current)
        val freshness = state.freshness(m)
        return linkedMapOf(
            "id" to m.id,
            "name" to m.name,
            "address" to m.address,
            "latitude" to m.lat,
            "longitude" to m.lng,
            "distanceMeters" to distance,
            "markerLabel" to listOfNotNull(line["label"], line["time"]).joinToString(" "),
            "markerLines" to listOf(line),
            "freshnessStatus" to freshness,
            "needsUpdate" to line["needsUpdate"],
            "anyPrayerNeedsUpdate" to (freshness != "fresh"),
            "activePrayer" to focus,
            "currentPrayer" to displayLine(m, day, current),
            "nextPrayer" to displayLine(m, day, next),
            "source" to "salahtime",
        )
    }

    /** The current prayer at the mosque; on Fridays the dhuhr slot is jum'ah where the mosque holds one. */
    private fun currentAt(m: Mosque, day: StubPrayerTimes.Day, now: Instant): String {
        val key = StubPrayerTimes.currentKey(day, now)
        return if (key == "dhuhr" && day.isFriday && m.times["jummah"]?.jamaah != null) "jummah" else key
    }

    /** MarkerLineDto(label, time, prayer, needsUpdate): the held jama'ah time, else the computed adhan. */
    private fun markerLine(m: Mosque, day: StubPrayerTimes.Day, prayer: String): Map<String, Any?> {
        val jamaah = m.times[prayer]?.jamaah
        val label = StubPrayerTimes.label(prayer)
        return linkedMapOf(
            "label" to if (jamaah != null) label else "$label adhan",
            "time" to (jamaah ?: adhanFor(m, day, prayer)),
            "prayer" to prayer,
            "needsUpdate" to (state.status(m, prayer) != "fresh"),
        )
    }

    /** "Asr · 14:00" (the jama'ah), or "Asr adhan · 13:34" when no jama'ah time is held. */
    private fun displayLine(m: Mosque, day: StubPrayerTimes.Day, prayer: String): String {
        val jamaah = m.times[prayer]?.jamaah
        val label = StubPrayerTimes.label(prayer)
        return if (jamaah != null) "$label · $jamaah" else "$label adhan · ${adhanFor(m, day, prayer)}"
    }

    private fun adhanFor(m: Mosque, day: StubPrayerTimes.Day, prayer: String): String? =
        m.times[prayer]?.adhan ?: day.hhmm(prayer)

    // ---- search -------------------------------------------------------------------------------

    fun search(req: StubRequest): StubReply {
        val q = req.q("q")?.trim() ?: throw StubHttpError(400, "Type something to search for")
        val lat = req.requireDouble("lat")
        val lng = req.requireDouble("lng")
        val refLat = req.qDouble("userLat") ?: lat
        val refLng = req.qDouble("userLng") ?: lng
        val needle = q.lowercase()

        // 1. A place picked from autocomplete, or a place whose name is the query.
        val place = req.q("placeId")?.let { id -> state.places.firstOrNull { it.id == id } }
            ?: state.places.firstOrNull { it.name.equals(q, ignoreCase = true) }
        if (place != null) return nearPlace(place, refLat, refLng)

        // 2. Mosques whose name, address, area or city hold every word of the query.
        val words = needle.split(Regex("\\s+")).filter { it.isNotEmpty() }
        val byText = state.mosques.values.filter { m ->
            val hay = listOfNotNull(m.name, m.address, m.area, m.city).joinToString(" ").lowercase()
            words.all { it in hay }
        }
        if (byText.isNotEmpty()) {
            val list = byText
                .map { it to StubState.distanceM(refLat, refLng, it.lat, it.lng) }
                .sortedBy { it.second }
                .map { (m, d) -> summary(m, d, null) }
            return ok(mapOf("mosques" to list, "count" to list.size, "geocoded" to false))
        }

        // 3. A place whose name starts with (or holds) the query.
        val partial = state.places.firstOrNull { it.name.lowercase().startsWith(needle) }
            ?: state.places.firstOrNull { needle in it.name.lowercase() }
        if (partial != null) return nearPlace(partial, refLat, refLng)

        return ok(mapOf("mosques" to emptyList<Any>(), "count" to 0, "geocoded" to false, "error" to "No mosques found for \"$q\""))
    }

    private fun nearPlace(place: Place, refLat: Double, refLng: Double): StubReply {
        val list = within(place.lat, place.lng, placeRadiusM)
            .map { (m, _) -> m to StubState.distanceM(refLat, refLng, m.lat, m.lng) }
            .sortedBy { StubState.distanceM(place.lat, place.lng, it.first.lat, it.first.lng) }
            .map { (m, d) -> summary(m, d, null) }
        return ok(
            mapOf(
                "mosques" to list,
                "count" to list.size,
                "geocoded" to true,
                "searchCenter" to mapOf("lat" to place.lat, "lng" to place.lng, "label" to place.name),
                "error" to if (list.isEmpty()) "No mosques listed near ${place.name} yet" else null,
            ),
        )
    }

    // ---- detail and prayer windows ------------------------------------------------------------

    fun detail(req: StubRequest, id: String): StubReply {
        val m = state.mosque(id)
        val user = state.userFor(req.token)
        val now = state.now()
        val day = StubPrayerTimes.today(m.lat, m.lng, m.zone, now)
        val current = currentAt(m, day, now)
        val lat = req.qDouble("lat")
        val lng = req.qDouble("lng")
        val prayers = StubPrayerTimes.HELD.map { p ->
            val held = m.times[p]
            linkedMapOf(
                "prayer" to p,
                "label" to StubPrayerTimes.label(p),
                "adhanTime" to adhanFor(m, day, p),
                "displayTime" to (held?.jamaah ?: adhanFor(m, day, p)),
                "jamaahTime" to held?.jamaah,
                "isCurrent" to (p == current),
                "needsUpdate" to (state.status(m, p) != "fresh"),
            )
        }
        return ok(
            mapOf(
                "mosque" to linkedMapOf(
                    "id" to m.id,
                    "name" to m.name,
                    "address" to m.address,
                    "city" to m.city,
                    "area" to m.area,
                    "latitude" to m.lat,
                    "longitude" to m.lng,
                    "distanceMeters" to if (lat != null && lng != null) StubState.distanceM(lat, lng, m.lat, m.lng) else 0.0,
                    "prayers" to prayers,
                    "freshnessStatus" to state.freshness(m),
                ),
                "access" to StubAccountApi.access(user),
            ),
        )
    }

    fun prayerWindows(id: String): StubReply {
        val m = state.mosque(id)
        val now = state.now()
        val day = StubPrayerTimes.today(m.lat, m.lng, m.zone, now)
        val windows = LinkedHashMap<String, Any?>()
        val markers = LinkedHashMap<String, Any?>()
        val saved = LinkedHashMap<String, Any?>()
        for (p in StubPrayerTimes.HELD) {
            val start = day.hhmm(p)
            // Each prayer's window runs from its adhan to the next adhan (fajr to sunrise).
            val end = when (p) {
                "fajr" -> day.hhmm("sunrise")
                "isha" -> "midnight"
                else -> day.hhmm(StubPrayerTimes.nextKey(p))
            }
            windows[p] = mapOf("hint" to "${StubPrayerTimes.label(p)} window today: $start – $end")
            if (p != "jummah") markers[p] = start
            m.times[p]?.let { h ->
                // The adhan the mosque shows: the one a user set, else today's computed one.
                saved[p] = mapOf("adhanTime" to adhanFor(m, day, p), "jamaahTime" to h.jamaah, "khutbahTime" to h.khutbah)
            }
        }
        val weekStart = day.date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        return ok(
            mapOf(
                "windows" to windows,
                "markers" to markers,
                "weekStart" to weekStart.toString(),
                "weekEnd" to weekStart.plusDays(6).toString(),
                "savedTimes" to saved,
            ),
        )
    }

    // ---- schedule update and confirm ----------------------------------------------------------

    fun updateSchedule(req: StubRequest, id: String): StubReply {
        val user = state.requireUser(req.token)
        val m = state.mosque(id)
        val prayer = prayerParam(req.str("prayer")) ?: throw StubHttpError(400, "Unknown prayer \"${req.str("prayer")}\"")
        val label = StubPrayerTimes.label(prayer)
        val jamaah = req.str("jamaahTime")?.trim()
        if (jamaah == null || !HH_MM.matches(jamaah)) {
            throw StubHttpError(400, "$label jama'ah time must be a 24-hour time like 13:30")
        }
        val adhan = req.str("adhanTime")?.trim()?.takeIf { it.isNotEmpty() }
        if (adhan != null && !HH_MM.matches(adhan)) {
            throw StubHttpError(400, "$label adhan time must be a 24-hour time like 13:15")
        }
        requireNear(req, m, "update its times")
        val held = m.times.getOrPut(prayer) { HeldTime(jamaah = null, updatedAt = state.now()) }
        held.jamaah = jamaah
        if (adhan != null) held.adhan = adhan
        held.updatedAt = state.now()
        held.updatedBy = user.id
        state.addEvent(m, user, "updated")
        server.log("${user.email ?: user.id} set $prayer jama'ah at ${m.name} to $jamaah")
        return ok(
            mapOf(
                "success" to true,
                "appliedLive" to true,
                "heldForModerator" to false,
                "needsReason" to false,
                "message" to "$label jama'ah at ${m.name} is now $jamaah.",
                "blessing" to "JazakAllahu khayran — $label at ${m.name} updated to $jamaah.",
            ),
        )
    }

    fun confirmSchedule(req: StubRequest, id: String): StubReply {
        val user = state.requireUser(req.token)
        val m = state.mosque(id)
        val all = req.bool("confirmAll") == true
        val prayer = prayerParam(req.str("prayer"))
        if (!all && prayer == null) throw StubHttpError(400, "Say which prayer to confirm, or confirm all")
        if (req.obj("location") != null) requireNear(req, m, "confirm its times")
        val targets = if (all) m.times.filterValues { it.jamaah != null }.keys.toList() else listOf(prayer!!)
        val missing = targets.filter { m.times[it]?.jamaah == null }
        if (targets.isEmpty() || missing.isNotEmpty()) {
            val what = if (missing.isEmpty()) "any prayer" else missing.joinToString { StubPrayerTimes.label(it) }
            throw StubHttpError(409, "No jama'ah time held for $what at ${m.name} yet; add it first")
        }
        val now = state.now()
        for (p in targets) {
            m.times.getValue(p).updatedAt = now
            m.times.getValue(p).updatedBy = user.id
        }
        state.addEvent(m, user, "confirmed")
        val what = if (all) "All times" else StubPrayerTimes.label(prayer!!)
        return ok(
            mapOf(
                "success" to true,
                "appliedLive" to true,
                "heldForModerator" to false,
                "message" to "$what at ${m.name} confirmed.",
                "blessing" to "JazakAllahu khayran — $what at ${m.name} confirmed.",
            ),
        )
    }

    /** 422 unless the request's location (LocationPayload) is within ~1 km of the mosque. */
    private fun requireNear(req: StubRequest, m: Mosque, action: String) {
        val loc = req.obj("location") ?: throw StubHttpError(400, "Your location is needed to $action")
        val lat = loc.double("latitude")
        val lng = loc.double("longitude")
        if (lat == null || lng == null) throw StubHttpError(400, "Your location is needed to $action")
        val d = StubState.distanceM(lat, lng, m.lat, m.lng)
        if (d > updateDistanceM) {
            throw StubHttpError(422, "You need to be within 1 km of ${m.name} to $action (you are %.1f km away)".format(d / 1000.0))
        }
    }

    // ---- submissions --------------------------------------------------------------------------

    fun submission(req: StubRequest): StubReply {
        val user = state.requireUser(req.token)
        val body = req.bodyObject()
        val kind = req.str("kind") ?: "mosque_add"
        if (kind != "mosque_add" && kind != "mosque_edit") throw StubHttpError(400, "Unknown submission kind \"$kind\"")
        val name = req.str("name")?.trim().orEmpty()
        val address = req.str("address")?.trim().orEmpty()
        val city = req.str("city")?.trim().orEmpty()
        if (name.isEmpty() || address.isEmpty() || city.isEmpty()) throw StubHttpError(400, "Name, address and city are required")
        if (body.double("latitude") == null || body.double("longitude") == null) throw StubHttpError(400, "The mosque's position is required")
        if (kind == "mosque_edit") state.mosque(req.str("mosqueId") ?: throw StubHttpError(400, "mosqueId is required"))
        val sub = Submission(state.newId("S"), kind, user.id, body, state.now())
        state.submissions += sub
        server.log("submission ${sub.id} ($kind) held for review: $name, $city")
        val what = if (kind == "mosque_add") "New mosque \"$name\"" else "Your edit to \"$name\""
        return ok(mapOf("success" to true, "message" to "$what is held for review (ref ${sub.id}). Thank you!"))
    }

    // ---- prayer times and places --------------------------------------------------------------

    fun prayerTimes(req: StubRequest): StubReply {
        val lat = req.requireDouble("lat")
        val lng = req.requireDouble("lng")
        val zone = req.q("tz")?.let { runCatching { ZoneId.of(it) }.getOrElse { throw StubHttpError(400, "Unknown time zone \"${req.q("tz")}\"") } }
            ?: state.defaultZone
        val day = StubPrayerTimes.today(lat, lng, zone, state.now())
        val times = listOf("fajr", "sunrise", "dhuhr", "asr", "maghrib", "isha").map { p ->
            mapOf("prayer" to p, "label" to StubPrayerTimes.label(p), "localTime" to day.hhmm(p))
        }
        return ok(mapOf("date" to day.date.toString(), "timezone" to zone.id, "times" to times))
    }

    fun autocomplete(req: StubRequest): StubReply {
        val q = req.q("q")?.trim()?.lowercase().orEmpty()
        if (q.length < 2) return ok(mapOf("suggestions" to emptyList<Any>()))
        val lat = req.qDouble("lat")
        val lng = req.qDouble("lng")
        val matches = state.places.filter { q in it.name.lowercase() }
            .sortedWith(
                compareBy<Place>({ !it.name.lowercase().startsWith(q) }, { p ->
                    if (lat != null && lng != null) StubState.distanceM(lat, lng, p.lat, p.lng) else 0.0
                }),
            )
            .take(5)
        val suggestions = matches.map { p ->
            val secondary = listOfNotNull(p.region, p.country).joinToString(", ")
            mapOf(
                "placeId" to p.id,
                "description" to listOf(p.name, secondary).filter { it.isNotEmpty() }.joinToString(", "),
                "mainText" to p.name,
                "secondaryText" to secondary,
            )
        }
        return ok(mapOf("suggestions" to suggestions))
    }

    // ---- notification delta -------------------------------------------------------------------

    /**
     * Changes since the cursor (an event sequence number) that concern the user: another user's
     * update at a favourite or subscribed mosque (favourite_updated_by_other); a favourite or
     * subscribed mosque whose times went stale or are missing (favourite_stale, once until fresh
     * again); with lat/lng, stale mosques within 2 km (nearby_stale) and a mosque within 150 m
     * (nudge, once a day).
     */
    fun notificationDelta(req: StubRequest): StubReply {
        val user = state.requireUser(req.token)
        val since = req.q("since")?.toLongOrNull() ?: 0L
        val watched = user.favorites + user.subscriptions
        val items = ArrayList<Map<String, Any?>>()
        val now = state.now()

        state.events
            .filter { it.seq > since && it.kind == "updated" && it.userId != user.id && it.mosqueId in watched }
            .groupBy { it.mosqueId }
            .forEach { (mosqueId, evs) ->
                val m = state.mosques[mosqueId] ?: return@forEach
                items += item("favourite_updated_by_other", m, null, evs.last().at, "Times updated by another member")
            }

        // Fresh mosques may be reported again the next time they go stale.
        user.reportedStale.removeAll { id -> state.mosques[id]?.let { state.freshness(it) == "fresh" } ?: true }
        for (id in watched) {
            val m = state.mosques[id] ?: continue
            val f = state.freshness(m)
            if (f != "fresh" && user.reportedStale.add(id)) items += item("favourite_stale", m, null, lastUpdate(m), f)
        }

        val lat = req.qDouble("lat")
        val lng = req.qDouble("lng")
        if (lat != null && lng != null) {
            for ((m, d) in within(lat, lng, 2_000.0)) {
                if (m.id in watched) continue
                val f = state.freshness(m)
                if (f != "fresh" && user.reportedStale.add(m.id)) items += item("nearby_stale", m, d.toInt(), lastUpdate(m), f)
            }
            within(lat, lng, 150.0).firstOrNull()?.let { (m, d) ->
                val today = now.atZone(m.zone).toLocalDate().toString()
                if (user.nudged[m.id] != today) {
                    user.nudged[m.id] = today
                    items += item("nudge", m, d.toInt(), null, "You are near ${m.name}")
                }
            }
        }
        return ok(mapOf("since" to state.lastSeq.toString(), "items" to items))
    }

    private fun lastUpdate(m: Mosque): Instant? = m.times.values.maxOfOrNull { it.updatedAt }

    private fun item(type: String, m: Mosque, distance: Int?, at: Instant?, reason: String?): Map<String, Any?> =
        linkedMapOf(
            "type" to type,
            "mosqueId" to m.id,
            "name" to m.name,
            "distanceMeters" to distance,
            "updatedAt" to at?.toString(),
            "reason" to reason,
        )
}
