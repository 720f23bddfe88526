/*
 * UI tests that drive the whole app through AppHarness and its stub server. Each test signs in or
 * stays a guest, sets a device location, launches, then works through Compose semantics and checks
 * the screen or the server state. Writes reach the server asynchronously, so checks on server
 * state poll with waitUntil. user and held read that state under its lock. saveIshaMinuteInPanel
 * is the shared path for saving a Jama'ah minute from a mosque card's panel.
 */
package dev.cyvinex.salahtime.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performImeAction
import dev.cyvinex.salahtime.AppHarness
import java.time.LocalTime
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Mosque jobs: favourites, updating and confirming times, the detail screen, edits and submissions. */
class MosqueJobsTest : AppHarness() {

    /**
     * Looks up the account for a token; !! fails the test if the server knows no such token.
     */
    private fun user(token: String) = synchronized(server.state) { server.state.userFor(token)!! }

    /**
     * Returns the stored times for one prayer; getValue throws if the mosque holds no entry for
     * that prayer.
     */
    private fun held(mosqueId: String, prayer: String) = synchronized(server.state) { server.state.mosque(mosqueId).times.getValue(prayer) }

    /** Opens [mosque]'s card panel, picks Isha, taps [minute] on its Jama'ah wheel and saves. */
    private fun saveIshaMinuteInPanel(mosque: String, minute: String) {
        click(mosque)
        click("Edit schedule")
        waitFor("Update a prayer time for $mosque")
        // The panel's own prayer row follows the home chips.
        compose.onAllNodes(hasText("Isha") and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
        waitFor("Isha window today") // the panel loads the held times
        settle() // and scrolls its wheels to them
        // The Jama'ah wheel's minute column is the last to show the minute.
        compose.onAllNodes(hasText(minute) and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
        click("Save", substring = false)
    }

    @Test
    fun favouriteFromCardAndDetailScreen() {
        val token = signIn()
        device()
        launch()
        waitFor("Whitechapel Central Masjid")
        // The first match is the nearest mosque's card, which the previous waitFor has shown.
        click("Add to favourites") // the nearest mosque's card
        // Polls the server until the favourite is stored, then checks that the button has flipped.
        waitUntil("favourite stored") { "ldn-whitechapel-central" in user(token).favorites }
        waitFor("Remove from favourites")
        // The detail screen, opened from a card.
        click("Brick Lane Community Masjid")
        click("More details")
        waitFor("Prayer times")
        click("Add to favourites", substring = false)
        waitUntil("favourite stored from detail") { "ldn-brick-lane-community" in user(token).favorites }
    }

    @Test
    fun guestFavouriteIsSentToTheAccountTab() {
        device()
        launch()
        waitFor("Whitechapel Central Masjid")
        click("Add to favourites")
        // A guest's favourite tap lands on the account tab, recognised by its Google sign-in
        // button.
        waitFor("Sign in with Google")
    }

    @Test
    fun updateJamaahTimeInPanelAndConfirmTimes() {
        val token = signIn()
        device()
        // Reads the served adhan before launch so the test can later show that saving the Jama'ah
        // left the adhan unchanged.
        val shownAdhan = http("GET", "api/mosques/ldn-whitechapel-central")["mosque"].asJsonObject["prayers"].asJsonArray
            .map { it.asJsonObject }.first { it["prayer"].asString == "isha" }["adhanTime"].asString
        val jamaah = held("ldn-whitechapel-central", "isha").jamaah!!
        // The held Jama'ah's minute plus one, e.g. "19:45" gives "46".
        val minute = "%02d".format(jamaah.takeLast(2).toInt() + 1)
        launch()
        saveIshaMinuteInPanel("Whitechapel Central Masjid", minute)
        val id = user(token).id
        waitUntil("time saved by the user") {
            held("ldn-whitechapel-central", "isha").updatedBy == id
        }
        val saved = held("ldn-whitechapel-central", "isha")
        // Only the minute changes, e.g. "19:45" becomes "19:46", and the adhan stays equal to the
        // one the API served.
        assertEquals(jamaah.dropLast(2) + minute, saved.jamaah)
        assertEquals(shownAdhan, saved.adhan)
        // From the times view, Confirm times records a "confirmed" event for this user, checked
        // below.
        click("🔔 Times")
        click("Confirm times")
        waitFor("Times confirmed")
        assertTrue(synchronized(server.state) { server.state.events.any { it.userId == id && it.kind == "confirmed" } })
    }

    @Test
    fun markerDefaultAndWheelTimesAreSentInLatinDigitsUnderArabic() {
        val token = signIn()
        device(51.5272 to -0.0553) // at Bethnal Green Musalla, which holds no times yet
        val markers = http("GET", "api/mosques/ldn-bethnal-green-musalla/prayer-windows")["markers"].asJsonObject
        val jamaah = LocalTime.parse(markers["isha"].asString).plusMinutes(15) // the panel's default after the marker
        // Picks a neighbouring minute, moving down at minute 59 so the hour stays the same, e.g.
        // 20:59 gives 20:58.
        val picked = jamaah.plusMinutes(if (jamaah.minute < 59) 1L else -1L)
        val locale = Locale.getDefault()
        // format runs after this change, so the minute text passed to the helper uses the same
        // Arabic-Indic digits the wheel shows.
        Locale.setDefault(Locale.forLanguageTag("ar-EG")) // a phone language with Arabic-Indic digits
        try {
            launch()
            // The wheels show the default Jama'ah; tap the minute beside it, as the phone shows it.
            saveIshaMinuteInPanel("Bethnal Green Musalla", "%02d".format(picked.minute))
            waitUntil("time saved by the user") { held("ldn-bethnal-green-musalla", "isha").updatedBy == user(token).id }
        } finally {
            // Restores the default locale even on failure, so later tests in the same JVM keep
            // their digits.
            Locale.setDefault(locale)
        }
        // The server must hold Latin digits in LocalTime's form, e.g. "20:58".
        assertEquals(picked.toString(), held("ldn-bethnal-green-musalla", "isha").jamaah)
    }

    @Test
    fun farAwayUserGetsTheServersRefusal() {
        signIn()
        device()
        launch()
        waitFor("Whitechapel Central Masjid")
        type("Search a city or place", "Birmingham")
        // The first text field is the search box, and its IME action runs the search.
        compose.onAllNodes(hasSetTextAction()).onFirst().performImeAction()
        click("Masjid al-Huda Sparkbrook")
        click("Edit schedule")
        waitFor("Update a prayer time for Masjid al-Huda Sparkbrook")
        settle()
        // The stored location is in London, so the server refuses a save in Birmingham, and its
        // refusal text must reach the screen.
        click("Save", substring = false)
        waitFor("You need to be within 1 km of Masjid al-Huda Sparkbrook")
    }

    @Test
    fun detailFromPinWithItsNotificationSwitch() {
        val token = signIn("Pin Tester")
        device()
        launch()
        waitFor("Whitechapel Central Masjid")
        mapMosqueIds()
        bridge("openMosque", "ldn-shadwell-jamia") // a tap on the pin
        waitFor("Shadwell Jamia Masjid")
        waitFor("Prayer time notifications")
        // The first toggle on the detail screen is the notification switch; turning it on must
        // store a subscription for the user.
        compose.onAllNodes(isToggleable()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        waitUntil("subscription stored") { "ldn-shadwell-jamia" in user(token).subscriptions }
    }

    @Test
    fun suggestAnEditIsHeldForReview() {
        val token = signIn()
        device()
        launch()
        waitFor("Whitechapel Central Masjid")
        mapMosqueIds()
        bridge("openMosque", "ldn-aldgate-prayer-hall")
        click("Suggest an edit")
        // The form is prefilled with the mosque's address before notes are added.
        waitUntil("edit form filled") { shows("2 Minories Court") }
        type("Notes", "Entrance moved to the side street")
        click("Send edit")
        waitFor("is held for review")
        // The newest submission must be a "mosque_edit" by this user.
        val sub = synchronized(server.state) { server.state.submissions.last() }
        assertEquals("mosque_edit" to user(token).id, sub.kind to sub.userId)
    }

    @Test
    fun submitAMosqueSignedOutIsSentToSignIn() {
        device()
        launch()
        click("Add a mosque")
        // Signed out, the form shows a prompt whose Sign in button leads to the account tab.
        waitFor("Sign in to submit a mosque.")
        click("Sign in", substring = false)
        waitFor("Sign in with Google")
    }

    @Test
    fun submitAMosqueWhenSignedIn() {
        val token = signIn()
        device()
        launch()
        waitFor("Whitechapel Central Masjid")
        click("Add a mosque")
        type("Name", "Cable Street Musalla")
        type("Address", "9 Cable Street")
        type("City", "London")
        click("Submit", substring = false)
        waitFor("is held for review")
        val sub = synchronized(server.state) { server.state.submissions.last() }
        // The add submission records its kind, the user and the typed name in its body.
        assertEquals(Triple("mosque_add", user(token).id, "Cable Street Musalla"), Triple(sub.kind, sub.userId, sub.body["name"].asString))
    }
}
