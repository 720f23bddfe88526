// Stand-in for the app's API server (https://prayer-api.example/, SalahtimeApi): a small working
// server on 127.0.0.1 that serves the endpoints the app calls, from state it holds in memory
// (StubState, seeded from stubs/seed.json). Handlers: StubMosqueApi.kt (mosques, prayer times,
// places, notifications) and StubAccountApi.kt (accounts, favourites, feedback, tester, config).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class StubServer(val state: StubState = StubState.fromSeed()) {
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val mosqueApi = StubMosqueApi(this)
    private val accountApi = StubAccountApi(this)

    /** The base URL the app uses (BuildConfig.API_BASE_URL), ending in '/'; empty until [start]. */
    @Volatile
    var baseUrl: String = ""
        private set

    /** Log each request and the server's messages (verification links) to stdout. */
    var verbose: Boolean = true

    /** Starts listening on 127.0.0.1:[port] (0 = any free port); returns the port. */
    @Synchronized
    fun start(port: Int = 0): Int {
        check(server == null) { "already started" }
        val loopback = InetAddress.getLoopbackAddress()
        val s = HttpServer.create(InetSocketAddress(loopback, port), 0)
        val pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        s.executor = pool
        s.createContext("/") { ex -> handle(ex) }
        s.start()
        server = s
        executor = pool
        val bound = s.address.port
        val host = if (loopback is Inet6Address) "[${loopback.hostAddress}]" else loopback.hostAddress
        baseUrl = "http://$host:$bound/"
        log("listening on $baseUrl")
        return bound
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    internal fun log(message: String) {
        if (verbose) println("[stub-server] $message")
    }

    private fun handle(ex: HttpExchange) {
        try {
            val method = ex.requestMethod.uppercase()
            val auth = ex.requestHeaders.getFirst("Authorization")
            val token = auth?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()?.takeIf { it.isNotEmpty() }
            val req = StubRequest(
                method = if (method == "HEAD") "GET" else method,
                path = ex.requestURI.rawPath ?: "/",
                query = parseQuery(ex.requestURI.rawQuery),
                body = ex.requestBody.readBytes().toString(StandardCharsets.UTF_8),
                token = token,
            )
            val reply = try {
                // One request at a time works on the state.
                synchronized(state) { route(req) }
            } catch (e: StubHttpError) {
                StubReply(e.status, mapOf("error" to e.message))
            } catch (e: Exception) {
                e.printStackTrace()
                StubReply(500, mapOf("error" to (e.message ?: e.javaClass.simpleName)))
            }
            val bytes = when (val b = reply.body) {
                is String -> if (reply.contentType.startsWith("application/json")) stubGson.toJson(b) else b
                else -> stubGson.toJson(b)
            }.toByteArray(StandardCharsets.UTF_8)
            log("$method ${ex.requestURI} -> ${reply.status}")
            ex.responseHeaders.set("Content-Type", reply.contentType)
            if (method == "HEAD") {
                ex.sendResponseHeaders(reply.status, -1)
            } else {
                ex.sendResponseHeaders(reply.status, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            ex.close()
        }
    }

    private fun route(req: StubRequest): StubReply {
        val seg = req.path.trim('/').split('/').filter { it.isNotEmpty() }.map { decode(it) }
        val p = "/" + seg.joinToString("/")
        val m = req.method
        return when {
            // Mosques, prayer times, places, notifications.
            m == "GET" && p == "/api/mosques/nearby" -> mosqueApi.nearby(req)
            m == "GET" && p == "/api/mosques/search" -> mosqueApi.search(req)
            m == "GET" && seg.size == 3 && p.startsWith("/api/mosques/") -> mosqueApi.detail(req, seg[2])
            m == "GET" && seg.size == 4 && p.startsWith("/api/mosques/") && seg[3] == "prayer-windows" -> mosqueApi.prayerWindows(seg[2])
            m == "POST" && seg.size == 4 && p.startsWith("/api/mosques/") && seg[3] == "schedule" -> mosqueApi.updateSchedule(req, seg[2])
            m == "POST" && seg.size == 5 && p.startsWith("/api/mosques/") && seg[3] == "schedule" && seg[4] == "confirm" -> mosqueApi.confirmSchedule(req, seg[2])
            m == "POST" && p == "/api/submissions" -> mosqueApi.submission(req)
            m == "GET" && p == "/api/prayer/times" -> mosqueApi.prayerTimes(req)
            m == "GET" && p == "/api/places/autocomplete" -> mosqueApi.autocomplete(req)
            m == "GET" && p == "/api/notifications/delta" -> mosqueApi.notificationDelta(req)
            // Accounts.
            m == "POST" && p == "/api/auth/email/register" -> accountApi.register(req)
            m == "GET" && p == "/api/auth/email/verify" -> accountApi.verifyLink(req)
            m == "GET" && p == "/api/auth/email/status" -> accountApi.emailStatus(req)
            m == "POST" && p == "/api/auth/email/login" -> accountApi.login(req)
            m == "POST" && p == "/api/auth/google" -> accountApi.google(req)
            m == "GET" && p == "/api/auth/me" -> accountApi.me(req)
            m == "DELETE" && p == "/api/auth/me" -> accountApi.signOut(req)
            m == "PATCH" && p == "/api/auth/account" -> accountApi.updateAccount(req)
            m == "DELETE" && p == "/api/auth/account" -> accountApi.deleteAccount(req)
            m == "POST" && p == "/api/auth/password/set" -> accountApi.setPassword(req)
            // Favourites and notification subscriptions.
            m == "GET" && p == "/api/favorites" -> accountApi.favorites(req)
            m == "POST" && p == "/api/favorites" -> accountApi.addFavorite(req)
            m == "DELETE" && p == "/api/favorites" -> accountApi.removeFavorite(req)
            m == "GET" && p == "/api/notification-subscriptions" -> accountApi.subscriptions(req)
            m == "PUT" && p == "/api/notification-subscriptions" -> accountApi.setSubscription(req)
            m == "PUT" && p == "/api/notification-subscriptions/favourites" -> accountApi.setFavouriteNotifications(req)
            // Feedback, tester programme, config, app version.
            m == "POST" && p == "/api/feedback" -> accountApi.feedback(req)
            m == "GET" && p == "/api/tester/me" -> accountApi.testerMe(req)
            m == "POST" && p == "/api/tester/request" -> accountApi.testerRequest(req)
            m == "POST" && p == "/api/tester/activated" -> accountApi.testerActivated(req)
            m == "GET" && p == "/api/config/public" -> ok(state.publicConfig)
            m == "GET" && p == "/app-version-dev.json" -> ok(state.appVersion)
            else -> throw StubHttpError(404, "No such endpoint: ${req.method} $p")
        }
    }

    companion object {
        /** The system property BuildConfig.API_BASE_URL reads. */
        const val API_PROPERTY = "salahtime.apiBaseUrl"

        /** Holds the port of this JVM's app-facing server once chosen. */
        const val PORT_PROPERTY = "stubs.port"

        private var shared: StubServer? = null

        /**
         * Starts a fresh server (fresh seed state) for the app and points the app at it.
         * BuildConfig reads [API_PROPERTY] once per Robolectric sandbox, so every such server of
         * this JVM listens on the same port: the first picks a free one (or -Dstubs.port) and
         * records it in [PORT_PROPERTY]. Call from @BeforeClass, before the app's classes load;
         * pair with [stopShared] in @AfterClass.
         */
        @JvmStatic
        @Synchronized
        fun startShared(): StubServer {
            shared?.let { return it }
            val wanted = System.getProperty(PORT_PROPERTY)?.toIntOrNull() ?: 0
            val s = StubServer()
            var port = -1
            var attempt = 0
            while (port < 0) {
                try {
                    port = s.start(wanted)
                } catch (e: java.net.BindException) {
                    // The previous test class's server may still be releasing the port.
                    if (++attempt > 40) throw e
                    Thread.sleep(250)
                }
            }
            System.setProperty(PORT_PROPERTY, port.toString())
            System.setProperty(API_PROPERTY, s.baseUrl)
            shared = s
            return s
        }

        @JvmStatic
        @Synchronized
        fun stopShared() {
            shared?.stop()
            shared = null
        }
    }
}

/** Runs the stub server on its own: `stubs.StubServerKt [port]` (default 8080). */
fun main(args: Array<String>) {
    val server = StubServer()
    server.start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    Thread.currentThread().join()
}
