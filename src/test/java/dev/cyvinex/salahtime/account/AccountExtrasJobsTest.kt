/*
 * Drives the account tab end to end under Robolectric against the stub server. Each test starts
 * from a fresh install, sets up a device and launches the app, then acts through the shared steps.
 * It checks what the server recorded through onServer.
 */
package dev.cyvinex.salahtime.account

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.assertIsNotEnabled
import dev.cyvinex.salahtime.AppHarness
import dev.cyvinex.salahtime.i18n.LocalePreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowLog

/** Jobs 19-21 on the account tab: feedback, the tester programme, the app language. */
class AccountExtrasJobsTest : AppHarness() {
    /**
     * Runs before every test so none inherits a session, a server token or notification settings
     * from the one before.
     */
    @Before
    fun newInstall() = freshInstall()

    @Test
    fun feedback_isSent_butNotUnderTenCharacters() {
        val user = serverUser(member("Feedback User"))
        device()
        launch()
        openAccount("Feedback User")
        // Nine characters, one short of ten, so the send button must stay disabled.
        type("Message", "Asr wrong")
        button("Send feedback").assertIsNotEnabled()

        type("Message", "Asr wrong at Whitechapel")
        press("Send feedback")
        waitFor("Feedback sent — thank you.")
        val sent = onServer { feedback.last() }
        assertEquals("Asr wrong at Whitechapel", sent.message)
        assertEquals(user.id, sent.userId)
    }

    @Test
    fun testerRequest_thenTheActivationIsReportedAtTheNextSignedInStart() {
        val user = serverUser(member("Tester User"))
        device()
        launch()
        // This signed-in start reports the activation; the server has no tester record, and the app logs its refusal.
        waitUntil("activation reported") { ShadowLog.getLogsForTag("TesterActivation").isNotEmpty() }
        assertNull(onServer { user.tester })

        openAccount("Tester User")
        press("Become a tester")
        press("Request tester access")
        waitFor("Tester request received")
        waitFor("Tester status: requested")
        assertEquals("requested", onServer { user.tester?.status })

        // Closing the scenario and launching again makes a second signed-in start, when the
        // requested tester access should be reported and stored as active.
        scenario!!.close()
        launch()
        waitUntil("activation stored") { onServer { user.tester?.status } == "active" }
        assertNotNull(onServer { user.tester?.appVersion })
    }

    @Test
    fun languageChoice_isStoredAndApplied() {
        device()
        launch()
        openAccount()
        press("Language")
        press("اردو")
        assertEquals("ur", LocalePreferences.readTag(app))
        // Polled rather than asserted at once, since the applied locale can lag the stored tag.
        waitUntil("the app's locale is Urdu") { AppCompatDelegate.getApplicationLocales().toLanguageTags() == "ur" }
    }
}
