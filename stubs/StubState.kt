// Stand-in for the API server's database: the mosques, places, accounts, favourites, subscriptions,
// held times, submissions and feedback the stub server works on, all in memory, loaded from
// stubs/seed.json (and the update version from stubs/app-version.json).
package stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** A jama'ah time held for one prayer of one mosque. */
class HeldTime(
    var jamaah: String?,
    /** An adhan time set by a user; null means the computed one is shown. */
    var adhan: String? = null,
    var khutbah: String? = null,
    var updatedAt: Instant,
    var updatedBy: String? = null,
)

class Mosque(
    val id: String,
    var name: String,
    var address: String,
    var city: String,
    var area: String?,
    var lat: Double,
    var lng: Double,
    val zone: ZoneId,
) {
    val times = LinkedHashMap<String, HeldTime>()
}

class Place(
    val id: String,
    val name: String,
    val region: String?,
    val country: String?,
    val lat: Double,
    val lng: Double,
)

class Tester(val ref: String, val email: String?, var status: String, var appVersion: String? = null)

class User(
    val id: String,
    var email: String?,
    var password: String?,
    var displayName: String?,
    var emailVerified: Boolean,
    val authMethod: String,
) {
    val favorites = LinkedHashSet<String>()
    val subscriptions = LinkedHashSet<String>()
    var favouriteNotifications = false
    var tester: Tester? = null
    /** Mosques already reported stale/missing by the notification delta (until they are fresh again). */
    val reportedStale = HashSet<String>()
    /** Mosques the user was already nudged about, with the day (in the mosque's zone). */
    val nudged = HashMap<String, String>()
}

/** A change to a mosque's times, the source of the notification delta. */
class MosqueEvent(val seq: Long, val mosqueId: String, val userId: String, val kind: String, val at: Instant)

class Submission(val id: String, val kind: String, val userId: String, val body: JsonObject, val at: Instant)

class Feedback(val userId: String?, val message: String, val mosqueId: String?, val at: Instant)

class StubState(seed: JsonObject, appVersion: JsonObject) {
    /** The server's clock; tests may replace it. */
    @Volatile var clock: () -> Instant = { Instant.now() }

    val defaultZone: ZoneId = ZoneId.of(seed.string("zone") ?: "Europe/London")
    val staleAfterDays: Long = (seed.int("staleAfterDays") ?: 21).toLong()
    val mosques = LinkedHashMap<String, Mosque>()
    val places = ArrayList<Place>()
    val users = LinkedHashMap<String, User>()
    /** Access token → user id. */
    val tokens = HashMap<String, String>()
    /** Email verification token → user id. */
    val verifyTokens = HashMap<String, String>()
    val events = ArrayList<MosqueEvent>()
    val submissions = ArrayList<Submission>()
    val feedback = ArrayList<Feedback>()
    val publicConfig: Map<String, Any?>
    val appVersion: Map<String, Any?>
    private var nextSeq = 1L
    private var nextId = 1L

    init {
        val now = Instant.now()
        seed.getAsJsonArray("mosques")?.forEach { el ->
            val o = el.asJsonObject
            val m = Mosque(
                id = o.string("id")!!,
                name = o.string("name")!!,
                address = o.string("address") ?: "",
                city = o.string("city") ?: "",
                area = o.string("area"),
                lat = o.double("lat")!!,
                lng = o.double("lng")!!,
                zone = o.string("zone")?.let { ZoneId.of(it) } ?: defaultZone,
            )
            val updatedAt = now.minus(Duration.ofDays((o.int("updatedDaysAgo") ?: 0).toLong()))
            o.getAsJsonObject("jamaah")?.entrySet()?.forEach { (prayer, v) ->
                if (!v.isJsonNull) m.times[prayer] = HeldTime(jamaah = v.asString, updatedAt = updatedAt)
            }
            o.string("khutbah")?.let { k -> m.times["jummah"]?.khutbah = k }
            mosques[m.id] = m
        }
        seed.getAsJsonArray("places")?.forEach { el ->
            val o = el.asJsonObject
            places += Place(o.string("id")!!, o.string("name")!!, o.string("region"), o.string("country"), o.double("lat")!!, o.double("lng")!!)
        }
        seed.getAsJsonArray("users")?.forEach { el ->
            val o = el.asJsonObject
            val u = User(newId("u"), o.string("email"), o.string("password"), o.string("displayName"), o.bool("emailVerified") ?: true, "email")
            users[u.id] = u
        }
        publicConfig = seed.getAsJsonObject("config")?.let { c -> c.entrySet().associate { (k, v) -> k to (if (v.isJsonNull) null else v.asString) } } ?: emptyMap()
        this.appVersion = appVersion.entrySet().filter { !it.key.startsWith("_") }.associate { (k, v) ->
            k to when {
                v.isJsonNull -> null
                v.asJsonPrimitive.isNumber -> v.asInt
                else -> v.asString
            }
        }
    }

    fun now(): Instant = clock()

    fun newId(prefix: String): String = "$prefix${nextId++}"

    fun newToken(user: User): String {
        val t = UUID.randomUUID().toString().replace("-", "")
        tokens[t] = user.id
        return t
    }

    fun userFor(token: String?): User? = token?.let { tokens[it] }?.let { users[it] }

    fun requireUser(token: String?): User =
        userFor(token) ?: throw StubHttpError(401, "Sign in to continue")

    fun mosque(id: String): Mosque = mosques[id] ?: throw StubHttpError(404, "Mosque not found")

    fun userByEmail(email: String): User? = users.values.firstOrNull { it.email.equals(email, ignoreCase = true) }

    fun addEvent(m: Mosque, user: User, kind: String) {
        events += MosqueEvent(nextSeq++, m.id, user.id, kind, now())
    }

    val lastSeq: Long get() = nextSeq - 1

    /** "fresh", "stale" (held but not confirmed within [staleAfterDays]) or "missing" (no jama'ah time). */
    fun status(m: Mosque, prayer: String): String {
        val held = m.times[prayer]
        return when {
            held?.jamaah == null -> "missing"
            Duration.between(held.updatedAt, now()).toDays() >= staleAfterDays -> "stale"
            else -> "fresh"
        }
    }

    /** For the whole mosque: fresh when all five daily times are fresh, missing when none is held, else stale. */
    fun freshness(m: Mosque): String {
        val all = StubPrayerTimes.DAILY.map { status(m, it) }
        return when {
            all.all { it == "fresh" } -> "fresh"
            all.all { it == "missing" } -> "missing"
            else -> "stale"
        }
    }

    companion object {
        fun fromSeed(): StubState = StubState(
            JsonParser.parseString(readStubFile("seed.json")).asJsonObject,
            JsonParser.parseString(readStubFile("app-version.json")).asJsonObject,
        )

        /** Great-circle distance in metres. */
        fun distanceM(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            val r = 6371000.0
            val dLat = Math.toRadians(lat2 - lat1)
            val dLng = Math.toRadians(lng2 - lng1)
            val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
            return 2 * r * atan2(sqrt(h), sqrt(1 - h))
        }
    }
}
