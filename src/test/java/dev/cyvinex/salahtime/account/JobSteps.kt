// Small steps the account, notification and update job tests share on top of AppHarness.
package dev.cyvinex.salahtime.account

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import dev.cyvinex.salahtime.AppHarness
import dev.cyvinex.salahtime.SalahtimeApp
import dev.cyvinex.salahtime.data.SessionStore
import dev.cyvinex.salahtime.notifications.NotificationPrefsState
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import stubs.StubState
import stubs.User

/**
 * A new install: no session and default notification settings. The app's DataStores outlive a
 * test in the same sandbox (SharedPreferences do not), and the session DataStore can still hand
 * the previous test's token back after clear(); so the server also forgets every session.
 */
fun AppHarness.freshInstall() = runBlocking {
    SessionStore(app).clear()
    onServer { tokens.clear() }
    (app as SalahtimeApp).container.notificationPrefs.update { NotificationPrefsState() }
}

/** A verified member named [name], signed in on the phone (before launch); returns the token. */
fun AppHarness.member(name: String): String {
    // The display name is set on the server, so the app sees it when it loads the user.
    val token = signIn(null)
    onServer { userFor(token)!!.displayName = name }
    return token
}

/** Reads the stub server's state under its lock. */
fun <T> AppHarness.onServer(block: StubState.() -> T): T = synchronized(server.state) { server.state.block() }

/**
 * This fails at the lookup rather than passing null on to later steps.
 */
fun AppHarness.serverUser(token: String): User = onServer { userFor(token) ?: error("no user for token") }

/** The bottom-bar account tab, labelled "Account" or the user's name. */
fun AppHarness.openAccount(label: String = "Account") {
    // An exact match keeps "Account" from matching a longer description. The unmerged tree finds
    // the tab's own node.
    waitUntil("account tab \"$label\"") { count(hasContentDescription(label, substring = false)) > 0 }
    compose.onAllNodes(hasContentDescription(label, substring = false), useUnmergedTree = true).onFirst().performClick()
    step()
}

/**
 * atLeastOneRootRequired = false returns 0 while no Compose root is shown, instead of throwing.
 */
fun AppHarness.count(matcher: androidx.compose.ui.test.SemanticsMatcher): Int =
    compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes(atLeastOneRootRequired = false).size

/** The button (or other clickable) whose whole text is [text]. */
fun AppHarness.button(text: String): SemanticsNodeInteraction {
    waitUntil("button \"$text\"") {
        compose.onAllNodes(hasText(text, substring = false) and hasClickAction()).fetchSemanticsNodes(false).isNotEmpty()
    }
    // The interaction is queried again after the wait, so the current node is used.
    return compose.onAllNodes(hasText(text, substring = false) and hasClickAction()).onFirst()
}

/** Clicks the [button] showing [text] through its click action (a touch may land outside the window); waits until it is enabled. */
fun AppHarness.press(text: String) {
    waitUntil("\"$text\" enabled") { SemanticsProperties.Disabled !in button(text).fetchSemanticsNode().config }
    // The button is looked up again after the enabled wait, then scrolled into view before its
    // click action runs.
    button(text).also { reveal(it) }.performSemanticsAction(SemanticsActions.OnClick)
    step()
}

/** Clicks the switch on the same row as the text [label] (a settings row: label, then switch). */
fun AppHarness.toggleBeside(label: String) {
    waitFor(label)
    val switch = compose.onAllNodes(hasText(label, substring = false), useUnmergedTree = true)
        .fetchSemanticsNodes(false).firstNotNullOfOrNull { t ->
            val row = t.parent?.children.orEmpty()
            // This takes the sibling right after the label, and only if it has a toggle state; a
            // label last in its row gives null.
            row.getOrNull(row.indexOfFirst { it.id == t.id } + 1)?.takeIf { SemanticsProperties.ToggleableState in it.config }
        }
    checkNotNull(switch) { "no switch beside \"$label\"" }
    switch.config[SemanticsActions.OnClick].action!!.invoke()
    step()
}

/** Replaces the whole text of the field labelled [label]. */
fun AppHarness.retype(label: String, value: String) {
    waitFor(label)
    // A substring match lets a short label like "Password (8+" find the field with the full label.
    compose.onAllNodes(hasSetTextAction() and hasText(label, substring = true)).onFirst()
        .also { reveal(it) }.performTextReplacement(value)
    step()
}

fun AppHarness.postedNotifications(): List<Notification> =
    shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

/**
 * This is null when the notification has no title extra.
 */
val Notification.title: String? get() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
val Notification.text: String? get() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
