/*
 * Exercises email registration and sign-in, profile editing and the favourites list from a fresh
 * install against the stub server, checking both the screen and the server's state. Setup uses the
 * shared steps plus direct HTTP calls. The private dialog helpers work around the Compose test
 * rule. dialogNodes walks the latest shown dialog's views to its Compose root and flattens the
 * unmerged semantics. dialogButton and dialogSetText poll that list until a match appears, and
 * they and dialogClick invoke semantics actions directly, then call step.
 */
package dev.cyvinex.salahtime.account

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import dev.cyvinex.salahtime.AppHarness
import dev.cyvinex.salahtime.data.UiSessionCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** Jobs 11-14: email register and sign-in, the profile, the favourites list (ui/account/). */
class AccountJobsTest : AppHarness() {
    @Before
    fun newInstall() = freshInstall()

    @Test
    fun registerByEmail_openingTheVerificationLinkSignsIn() {
        device()
        launch()
        openAccount()
        // The nanoTime suffix gives each run an unused address, so registration does not meet an
        // existing user.
        val email = "new-${System.nanoTime()}@salahtime.example"
        type("Email", email)
        type("Password (8+", "password-123")
        press("Create account")
        waitFor("Send verification email to: $email")
        val user = onServer { userByEmail(email) } ?: error("not registered")
        assertFalse(user.emailVerified)
        // The token is found by its value, the new user's id, in the server's token map; its key
        // is the token placed in the link.
        val link = onServer { verifyTokens.entries.first { it.value == user.id }.key }
            .let { "api/auth/email/verify?token=$it" }

        // The link of the verification email, opened in a browser; the app's poll notices.
        http("GET", link)
        // A 20-second limit leaves the app's poll time to notice the verification.
        waitFor("Email verified.", 20_000)
        assertTrue(onServer { user.emailVerified })
        // The tab keeps "Account" for a user with no name; the screen's header shows the address.
        waitFor(email)
        press("Profile settings")
        waitFor("Email: $email")
        assertFalse(shows("Email not verified"))
    }

    @Test
    fun signInByEmail_wrongPasswordRefused_thenTheTabShowsTheName() {
        device()
        launch()
        openAccount()
        type("Email", "demo@salahtime.example")
        type("Password (8+", "wrong-password")
        press("Sign in with email")
        // The refusal surfaces as the 401 text; the form stays and no tab carries the user's name.
        waitFor("401")
        assertTrue(shows("Create account"))
        assertEquals(0, count(hasContentDescription("Demo User")))

        // retype replaces the whole field, so the wrong password is not left in front of the right
        // one.
        retype("Password (8+", "demo-password-1")
        press("Sign in with email")
        waitFor("Assalamualaikum Demo User")
        waitUntil("the tab shows the name") { count(hasContentDescription("Demo User", substring = false)) > 0 }
        assertFalse(shows("401"))
    }

    @Test
    fun profile_renamePasswordSignOutAndDelete() {
        val token = member("Test User")
        val user = serverUser(token)
        device()
        launch()
        openAccount("Test User")
        press("Profile settings")

        press("Edit name")
        // R2D2 contains digits, so the save is refused and the server keeps the old name.
        retype("Display name", "R2D2")
        press("Save name")
        waitFor("Numbers are not allowed.")
        assertEquals("Test User", onServer { user.displayName })
        // The double inner space and the trailing space must be collapsed and trimmed, giving
        // "Yusuf Ali".
        retype("Display name", "Yusuf  Ali ")
        press("Save name")
        waitFor("Assalamualaikum Yusuf Ali — name saved.")
        assertEquals("Yusuf Ali", onServer { user.displayName })
        waitUntil("the tab shows the new name") { count(hasContentDescription("Yusuf Ali", substring = false)) > 0 }

        press("Change password")
        type("New password", "new-password-9")
        press("Save password")
        waitFor("Password saved")
        assertEquals("new-password-9", onServer { user.password })

        press("Sign out")
        waitFor("Signed out")
        waitFor("Create account")
        // Signing out must also revoke the token on the server, not only drop it from the phone.
        assertFalse(onServer { token in tokens })

        // Back in with the new password, then delete the account (only once DELETE is typed).
        type("Email", user.email!!)
        type("Password (8+", "new-password-9")
        press("Sign in with email")
        waitUntil("signed in again") { count(hasContentDescription("Yusuf Ali", substring = false)) > 0 }
        // The account screen may come back on the profile view or not, so Profile settings is
        // pressed only when Delete account is not already shown.
        if (!shows("Delete account")) press("Profile settings")
        press("Delete account")
        // Lowercase "delete" leaves the button disabled; only the exact "DELETE" enables it.
        dialogSetText("delete")
        assertFalse(dialogButtonEnabled("Delete"))
        dialogSetText("DELETE")
        assertTrue(dialogButtonEnabled("Delete"))
        dialogClick("Delete")
        waitFor("Account deleted.")
        assertFalse(onServer { user.id in users })
        waitFor("Create account")
    }

    @Test
    fun favourites_openViewOnMapAndSwitchNotifications() {
        val token = member("Fav User")
        // Favourites are added with the member's token before launch, so the list is filled from
        // the first load.
        http("POST", "api/favorites", """{"mosqueId":"ldn-whitechapel-central"}""", token)
        http("POST", "api/favorites", """{"mosqueId":"ldn-stepney-green"}""", token)
        val user = serverUser(token)
        device()
        launch()
        openAccount("Fav User")
        press("Favourite mosques")
        waitFor("Stepney Green Islamic Centre")

        // The first favourite's notifications switch subscribes it on the server.
        compose.onAllNodes(isToggleable()).onFirst().also { reveal(it) }.performClick()
        waitUntil("subscribed") { onServer { "ldn-whitechapel-central" in user.subscriptions } }
        waitUntil("switch shown on") { runCatching { compose.onAllNodes(isToggleable()).onFirst().assertIsOn() }.isSuccess }
        // Only the switched favourite is subscribed; the second stays unsubscribed.
        assertFalse(onServer { "ldn-stepney-green" in user.subscriptions })

        // "View on map" hands the mosque to the home map, which takes it and selects it.
        press("View on map")
        // Exact text "Home" that is also selected identifies the bottom-bar tab as now current.
        waitUntil("home tab shown") { compose.onAllNodes(hasText("Home", substring = false) and isSelected()).fetchSemanticsNodes(false).isNotEmpty() }
        // mapMosqueFocus is the hand-off slot; it returns to null once the map has taken the
        // mosque, and Edit schedule shows it is selected.
        waitUntil("the map took the mosque") { UiSessionCache.mapMosqueFocus == null && shows("Edit schedule") }

        openAccount("Fav User")
        // The tab may reopen on the favourites list; otherwise the list is opened again.
        if (!shows("Stepney Green Islamic Centre")) press("Favourite mosques")
        // The home screen kept behind holds a zero-size card of the same mosque: take the row shown.
        compose.onAllNodes(hasText("Stepney Green Islamic Centre") and hasClickAction()).fetchSemanticsNodes(false)
            .first { it.boundsInRoot.width > 0f }.config[SemanticsActions.OnClick].action!!.invoke()
        waitFor("Suggest an edit")
        // The address on the opened detail confirms which mosque the row opened.
        assertTrue(shows("3 Beaumont Row"))
    }

    // The open dialog's semantics, used directly: under Robolectric the test rule never finds the
    // app idle while a Compose dialog is shown (AppNotIdleException after 60 s).
    private fun dialogNodes(): List<SemanticsNode> {
        // step lets the dialog compose before its tree is read.
        step()
        // No dialog, or a dismissed one, yields an empty list, so the callers' polling simply
        // tries again.
        val root = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: return emptyList()
        // Depth-first search for the first view that is a Compose root.
        fun find(v: View): RootForTest? = v as? RootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val out = ArrayList<SemanticsNode>()
        // Pre-order walk that collects every node of the unmerged tree, so text and actions on
        // child nodes are seen separately.
        fun walk(n: SemanticsNode) { out += n; n.children.forEach { walk(it) } }
        find(root)?.semanticsOwner?.unmergedRootSemanticsNode?.let { walk(it) }
        return out
    }

    /**
     * All Text values of this node and its descendants, in order; a button matches only when this
     * list is exactly its label.
     */
    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }) + children.flatMap { it.texts() }

    private fun dialogButton(text: String): SemanticsNode {
        var found: SemanticsNode? = null
        waitUntil("dialog button \"$text\"") {
            // A node counts as the button when it is clickable and its texts are exactly [text];
            // it is kept in found and returned after the wait.
            found = dialogNodes().firstOrNull { SemanticsActions.OnClick in it.config && it.texts() == listOf(text) }
            found != null
        }
        return found!!
    }

    /**
     * Enabled means the Disabled property is absent from the button's config.
     */
    private fun dialogButtonEnabled(text: String) = SemanticsProperties.Disabled !in dialogButton(text).config

    private fun dialogClick(text: String) {
        dialogButton(text).config[SemanticsActions.OnClick].action!!.invoke()
        step()
    }

    private fun dialogSetText(value: String) {
        var field: SemanticsNode? = null
        // The field is the first dialog node that offers a SetText action.
        waitUntil("dialog text field") { field = dialogNodes().firstOrNull { SemanticsActions.SetText in it.config }; field != null }
        field!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        step()
    }
}
