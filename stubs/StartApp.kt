// Stand-in for starting the app on a phone: a Robolectric run that starts the stub API server
// (StubServer), points the app at it (salahtime.apiBaseUrl), sets up the phone (StubDevice: online,
// location permission, a fix read through ShadowLocationServices), launches the real MainActivity
// (with SalahtimeApp) as the launcher would, lets the first screen settle, prints the texts it shows
// and saves target/start-screenshot.png (and the semantics tree to target/start-semantics.txt).
//   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
// Options: -Dstubs.lat=51.5195 -Dstubs.lng=-0.0597 (the device's position), -Dstubs.settleSeconds=10.
package stubs

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import dev.cyvinex.salahtime.MainActivity
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowLocationServices::class], qualifiers = "w411dp-h891dp-port-xhdpi")
class StartApp {
    @get:Rule(order = 0)
    val compose = createEmptyComposeRule()

    @get:Rule(order = 1)
    val phone = StubDevice.phoneRecomposer

    companion object {
        private lateinit var server: StubServer

        /** Before the application (and BuildConfig) loads: the server, and the app pointed at it. */
        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = StubServer.startShared()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            StubServer.stopShared()
        }
    }

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        println("[start] API ${server.baseUrl} (app: ${System.getProperty(StubServer.API_PROPERTY)})")

        // The phone: online, location permission granted, location on, a fix at the chosen place.
        StubDevice.setOnline(app)
        StubDevice.grantLocationPermission(app)
        val lat = System.getProperty("stubs.lat")?.toDoubleOrNull() ?: StubDevice.LONDON_LAT
        val lng = System.getProperty("stubs.lng")?.toDoubleOrNull() ?: StubDevice.LONDON_LNG
        StubDevice.setLocation(app, lat, lng)
        println("[start] device location $lat,$lng")

        // WorkManager's own start-up provider is not in the unmerged manifest.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)

        val launch = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(app, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            settle((System.getProperty("stubs.settleSeconds")?.toIntOrNull() ?: 10))

            val texts = shownTexts()
            println("[start] texts on screen (${texts.size}):")
            texts.forEach { println("  | $it") }
            val out = File(System.getProperty("basedir") ?: ".", "target").apply { mkdirs() }
            runCatching {
                File(out, "start-semantics.txt").writeText(
                    compose.onAllNodes(isRoot(), useUnmergedTree = true).printToString(Int.MAX_VALUE),
                )
            }
            val shot = File(out, "start-screenshot.png")
            scenario.onActivity { activity -> screenshot(activity, shot) }
            shadowOf(Looper.getMainLooper()).idle()
            println("[start] screenshot ${if (shot.isFile) shot.absolutePath else "not written"}")
        }
    }

    /** Lets network calls (real time) and the UI (the main looper, with Compose's frames) run. */
    private fun settle(seconds: Int) {
        val end = System.nanoTime() + seconds * 1_000_000_000L
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Every text, edit text and content description of every window's semantics tree, in order. */
    private fun shownTexts(): List<String> {
        val out = ArrayList<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() }?.let { out += "[field] $it" }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[icon] $it" }
            node.children.forEach { walk(it) }
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true)
            .fetchSemanticsNodes(atLeastOneRootRequired = false)
            .forEach { walk(it) }
        return out.filter { it.isNotBlank() }
    }

    private fun screenshot(activity: MainActivity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        PixelCopy.request(
            activity.window,
            bitmap,
            { result ->
                if (result == PixelCopy.SUCCESS) {
                    FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                } else {
                    println("[start] PixelCopy failed: $result")
                }
            },
            Handler(Looper.getMainLooper()),
        )
    }
}
