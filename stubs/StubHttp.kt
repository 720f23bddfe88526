// Stand-in for the app's API server (https://prayer-api.example/, SalahtimeApi): the small HTTP and
// JSON helpers the stub server's handlers share (request, reply, errors, reading bodies and files).
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/** One request as the handlers see it. */
class StubRequest(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val body: String,
    /** The bearer token of the Authorization header, if any. */
    val token: String?,
) {
    private val json: JsonObject by lazy {
        if (body.isBlank()) JsonObject() else runCatching { JsonParser.parseString(body).asJsonObject }
            .getOrElse { throw StubHttpError(400, "Request body is not a JSON object") }
    }

    fun q(name: String): String? = query[name]?.takeIf { it.isNotBlank() }
    fun qDouble(name: String): Double? = q(name)?.toDoubleOrNull()
    fun qInt(name: String): Int? = q(name)?.toIntOrNull()
    fun qBool(name: String): Boolean? = q(name)?.toBooleanStrictOrNull()
    fun requireDouble(name: String): Double =
        qDouble(name) ?: throw StubHttpError(400, "Query parameter '$name' must be a number")

    fun str(name: String): String? = json.field(name)?.takeIf { it.isJsonPrimitive }?.asString
    fun bool(name: String): Boolean? = json.field(name)?.takeIf { it.isJsonPrimitive }?.asBoolean
    fun obj(name: String): JsonObject? = json.field(name)?.takeIf { it.isJsonObject }?.asJsonObject
    fun bodyObject(): JsonObject = json
}

/** A reply: a status and a body that Gson turns into JSON (or plain text when [contentType] says so). */
class StubReply(val status: Int, val body: Any?, val contentType: String = "application/json; charset=utf-8")

/** Thrown by a handler to answer with [status] and `{"error": message}` (what ApiErrorBody / apiMessage() read). */
class StubHttpError(val status: Int, override val message: String) : RuntimeException(message)

internal val stubGson = GsonBuilder().disableHtmlEscaping().create()

internal fun ok(body: Any?) = StubReply(200, body)

internal fun JsonObject.field(name: String): JsonElement? = get(name)?.takeIf { !it.isJsonNull }

internal fun JsonObject.string(name: String): String? = field(name)?.takeIf { it.isJsonPrimitive }?.asString

internal fun JsonObject.double(name: String): Double? =
    field(name)?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asDouble }.getOrNull() }

internal fun JsonObject.int(name: String): Int? =
    field(name)?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asInt }.getOrNull() }

internal fun JsonObject.bool(name: String): Boolean? =
    field(name)?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asBoolean }.getOrNull() }

internal fun parseQuery(raw: String?): Map<String, String> {
    if (raw.isNullOrEmpty()) return emptyMap()
    val out = LinkedHashMap<String, String>()
    for (pair in raw.split('&')) {
        if (pair.isEmpty()) continue
        val i = pair.indexOf('=')
        val k = if (i < 0) pair else pair.substring(0, i)
        val v = if (i < 0) "" else pair.substring(i + 1)
        out[decode(k)] = decode(v)
    }
    return out
}

internal fun decode(s: String): String = URLDecoder.decode(s, StandardCharsets.UTF_8)

/**
 * Reads a file of stubs/ (seed.json, app-version.json): from the stubs/ folder of the working
 * directory first, else from the test classpath (stubs/ is a test resource dir).
 */
internal fun readStubFile(name: String): String {
    for (dir in listOf(File("stubs"), File(System.getProperty("basedir") ?: ".", "stubs"))) {
        val f = File(dir, name)
        if (f.isFile) return f.readText()
    }
    val loader = StubRequest::class.java.classLoader
    loader?.getResourceAsStream(name)?.use { return it.readBytes().toString(StandardCharsets.UTF_8) }
    throw IllegalStateException("stubs/$name not found (neither in ./stubs nor on the classpath)")
}

/** The jama'ah/adhan time format the app sends and shows: 24-hour HH:mm. */
internal val HH_MM = Regex("^([01]\\d|2[0-3]):[0-5]\\d$")
