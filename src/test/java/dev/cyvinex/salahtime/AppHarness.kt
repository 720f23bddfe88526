// Shared base for UI job tests: stub server, phone set-up, the real MainActivity, Compose waits, quick sign-in.
package dev.cyvinex.salahtime

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.WebView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import dev.cyvinex.salahtime.data.SessionStore
import dev.cyvinex.salahtime.data.UiSessionCache
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ShadowLocationServices
import stubs.StubDevice
import stubs.StubServer

/**
 * The fixed screen qualifiers keep layout and scroll positions the same on every run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLocationServices::class], qualifiers = "w411dp-h891dp-port-xhdpi")
abstract class AppHarness {
    /**
     * Order 0 makes the Compose rule the outer one, wrapping the phone rule.
     */
    @get:Rule(order = 0)
    val compose = createEmptyComposeRule()

    @get:Rule(order = 1)
    val phone = StubDevice.phoneRecomposer

    val app: Application get() = ApplicationProvider.getApplicationContext()
    val server: StubServer get() = shared
    var scenario: ActivityScenario<MainActivity>? = null

    companion object {
        /**
         * One server per test class, started before its first test. Its state carries over between
         * that class's tests.
         */
        private lateinit var shared: StubServer

        @BeforeClass @JvmStatic
        fun startServer() { shared = StubServer.startShared().apply { verbose = false } }

        @AfterClass @JvmStatic
        fun stopServer() = StubServer.stopShared()
    }

    @After
    fun closeApp() {
        // The activity is closed before the session and caches below are reset.
        scenario?.close()
        // The session's DataStore outlives the test's app: drop the token a test stored.
        runBlocking { SessionStore(app).clear() }
        // Process-wide state the app keeps between launches (a new process starts clean).
        UiSessionCache.invalidateAccount()
        // These are reset so the next test's launch behaves like a first launch in a fresh
        // process.
        UiSessionCache.homeBootstrapped = false
        UiSessionCache.mosqueTimesConfirmed = false
        UiSessionCache.mapMosqueFocus = null
        UiSessionCache.citySearchHandoff = null
    }

    /** The phone: online; with [location] the permission is granted and a fix is set there, else none is held. */
    fun device(location: Pair<Double, Double>? = StubDevice.LONDON_LAT to StubDevice.LONDON_LNG) {
        StubDevice.setOnline(app)
        // With a null location, no permission is granted and no fix is set.
        if (location != null) {
            StubDevice.grantLocationPermission(app)
            StubDevice.setLocation(app, location.first, location.second)
        }
        // WorkManager is set up again each test so work the app schedules runs on the test set-up.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    /** Launches MainActivity as the launcher does (call [device] and [signIn] first). */
    fun launch(): ActivityScenario<MainActivity> {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(app, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // One step after launching lets the first frames and start-up work run.
        return ActivityScenario.launch<MainActivity>(intent).also { scenario = it; step() }
    }

    /** Refuses the location request the app made (answers the system dialog with "Don't allow"). */
    fun refuseLocation() {
        // The refusal waits until the app has actually asked; answering earlier would find no
        // request.
        waitUntil("the app asks for location") { var asked = false; scenario!!.onActivity { asked = shadowOf(it).lastRequestedPermission != null }; asked }
        scenario!!.onActivity { a ->
            val req = shadowOf(a).lastRequestedPermission
            // Every permission in that request is denied.
            a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(req.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        }
        step()
    }

    /** One step of time: the main looper (with Compose's frames) and real time for the network. */
    fun step(ms: Long = 50) {
        // The main looper stays paused, so this advances its clock by ms (50 by default). The
        // sleep gives real threads, such as network calls, time to answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        Thread.sleep(15)
    }

    /** Steps until [cond] holds; fails after [timeoutMs] (real time) listing what is shown. */
    fun waitUntil(what: String, timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        // An exception thrown by cond counts as not yet true.
        while (!runCatching(cond).getOrDefault(false)) {
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for: $what\nShown: ${shownTexts()}")
            step()
        }
        // One more step after the condition holds lets the frames it triggers settle.
        step()
    }

    /** Lets pending work run for [ms] of clock time (for settling after an action with nothing to await). */
    fun settle(ms: Long = 500) = repeat((ms / 50).toInt()) { step() }

    /** Nodes showing [text] (or with it as content description); [substring] false = the whole text. */
    fun nodes(text: String, substring: Boolean = true) =
        compose.onAllNodes(hasText(text, substring = substring) or hasContentDescription(text, substring = substring), useUnmergedTree = true)

    /**
     * With no root, this returns false instead of throwing.
     */
    fun shows(text: String, substring: Boolean = true): Boolean =
        nodes(text, substring).fetchSemanticsNodes(atLeastOneRootRequired = false).isNotEmpty()

    fun waitFor(text: String, timeoutMs: Long = 10_000, substring: Boolean = true) =
        waitUntil("\"$text\"", timeoutMs) { shows(text, substring) }

    /** Scrolls the first node showing [text] into view and clicks it. */
    fun click(text: String, substring: Boolean = true) {
        waitFor(text, substring = substring)
        // The first choice is a clickable that matches; text fields are excluded even though their
        // text matches too.
        val clickable = compose.onAllNodes((hasText(text, substring = substring) or hasContentDescription(text, substring = substring)) and hasClickAction() and !hasSetTextAction())
        if (clickable.fetchSemanticsNodes(atLeastOneRootRequired = false).isNotEmpty()) {
            clickable.onFirst().performSemanticsAction(SemanticsActions.OnClick)
            return step()
        }
        // Otherwise the first node showing the text is scrolled into view and touched.
        reveal(nodes(text, substring).onFirst())
        val at = nodes(text, substring).onFirst().fetchSemanticsNode().boundsInRoot.center
        val window = compose.onAllNodes(isRoot()).onFirst().fetchSemanticsNode().boundsInRoot
        // Out of the window's reach (a touch would land nowhere): click through the semantics action.
        if (!window.contains(at)) return tap(text, substring)
        nodes(text, substring).onFirst().performClick()
        step()
    }

    /** Clicks through the semantics action of the clickable showing [text] (for items a touch cannot reach). */
    fun tap(text: String, substring: Boolean = true) {
        waitFor(text, substring = substring)
        compose.onAllNodes((hasText(text, substring = substring) or hasContentDescription(text, substring = substring)) and hasClickAction())
            .onFirst().performSemanticsAction(SemanticsActions.OnClick)
        step()
    }

    /** Scrolls each scrolling ancestor until [n] is inside it (performScrollTo never settles with the clock held). */
    fun reveal(n: SemanticsNodeInteraction) {
        // Up to 8 passes are made, each scrolling one ancestor and then fetching bounds again; it
        // stops once no ancestor has the node outside it.
        repeat(8) {
            val node = n.fetchSemanticsNode()
            var p = node.parent
            while (p != null) {
                if (p.config.contains(SemanticsActions.ScrollBy)) {
                    val view = p.boundsInRoot
                    val b = node.boundsInRoot
                    if (b.top < view.top || b.bottom > view.bottom) {
                        // The scroll is the difference of the centres: a node centre at y 1500 in
                        // a view centred at 400 scrolls by 1100.
                        p.config[SemanticsActions.ScrollBy].action?.invoke(0f, b.center.y - view.center.y)
                        repeat(3) { step() }
                        // This ends the current pass only, so the next pass measures again after
                        // the scroll.
                        return@repeat
                    }
                }
                p = p.parent
            }
            // Nothing was out of view, so the loop stops.
            return
        }
    }

    /** Types into the text field that shows [label] (its label, placeholder or current text). */
    fun type(label: String, value: String) {
        waitFor(label)
        // The field is matched by any text it exposes, which includes its label as well as its
        // current value.
        compose.onAllNodes(hasSetTextAction() and hasText(label, substring = true)).onFirst()
            .also { reveal(it) }.performTextReplacement(value)
        step()
    }

    /** Every text, field text and content description shown, in order. */
    fun shownTexts(): List<String> {
        val out = ArrayList<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            // Empty field text is skipped.
            n.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() }?.let { out += "[field] $it" }
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[icon] $it" }
            n.children.forEach { walk(it) }
        }
        // With no root yet, this yields an empty list instead of failing while a timeout message
        // is built.
        runCatching {
            compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(atLeastOneRootRequired = false).forEach { walk(it) }
        }
        return out.filter { it.isNotBlank() }
    }

    /** The map page's WebView in the activity. */
    fun mapWebView(): WebView {
        var found: WebView? = null
        scenario!!.onActivity { a ->
            fun find(v: View) {
                // When several WebViews exist, the last one in tree order wins.
                if (v is WebView) found = v
                if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))
            }
            find(a.window.decorView)
        }
        return found ?: error("no map WebView shown")
    }

    /** The map page as loaded: reports the page finished, returns the mosque ids the app then handed it, in order. */
    fun mapMosqueIds(): List<String> {
        val wv = mapWebView()
        // The page-finished callback is called by hand, which makes the app hand the page its
        // data.
        shadowOf(wv).webViewClient.onPageFinished(wv, wv.url)
        step()
        val js = shadowOf(wv).lastEvaluatedJavascript ?: return emptyList()
        // The ids are read from the base64 JSON inside atob('...') in the last evaluated script.
        // With no script or no match, the list is empty.
        val b64 = Regex("atob\\('([^']*)'\\)").find(js)?.groupValues?.get(1) ?: return emptyList()
        return JsonParser.parseString(String(java.util.Base64.getDecoder().decode(b64))).asJsonArray.map { it.asJsonObject["id"].asString }
    }

    /** Calls the map page's bridge (MapBridge) as the page's JavaScript does, e.g. bridge("openMosque", id). */
    fun bridge(method: String, vararg args: Any) {
        val b = shadowOf(mapWebView()).getJavascriptInterface("SalahtimeAndroid")
        // This picks the first method with that name, so overloads are not told apart. The args
        // must match its parameter types.
        b.javaClass.methods.first { it.name == method }.invoke(b, *args)
        step()
    }

    // ---- the stub server's HTTP API, as another client would use it -----------------------------

    fun http(method: String, path: String, body: String? = null, token: String? = null): JsonObject {
        // GET and DELETE send no body. Other methods get an empty one when none is given, because
        // OkHttp refuses POST, PUT and PATCH without a body.
        val payload = body?.toRequestBody("application/json".toMediaType()) ?: if (method == "GET" || method == "DELETE") null else "".toRequestBody()
        val req = Request.Builder().url(server.baseUrl + path.trimStart('/')).method(method, payload)
        token?.let { req.header("Authorization", "Bearer $it") }
        val text = OkHttpClient().newCall(req.build()).execute().use { it.body?.string().orEmpty() }
        // A response that is not a JSON object is wrapped as {"text": ...}.
        return runCatching { JsonParser.parseString(text).asJsonObject }.getOrElse { JsonObject().apply { addProperty("text", text) } }
    }

    private var userCount = 0

    /**
     * Registers a new verified user through the server and stores its token as the app does
     * (before [launch]); returns the token. The user's server record: server.state.userFor(token).
     */
    fun signIn(name: String? = "Test User"): String {
        // nanoTime plus a counter keeps the emails unique across the tests that share the server.
        val email = "user${System.nanoTime()}-${userCount++}@salahtime.example"
        val reg = http("POST", "api/auth/email/register", """{"email":"$email","password":"password-123"}""")
        val token = reg["accessToken"].asString
        http("GET", "api/auth/email/verify?token=${reg["verifyToken"].asString}")
        // A null name skips setting a display name.
        if (name != null) http("PATCH", "api/auth/account", """{"displayName":"$name"}""", token)
        // The token is stored before launch, because the app reads it when it starts.
        runBlocking { SessionStore(app).setAccessToken(token) }
        return token
    }
}
