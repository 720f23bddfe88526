/*
 * Checks two rules without the UI: saveDisplayName's validation and saving, and RegionalLanguages'
 * suggestions per country. One stub server serves the whole class, started before and stopped
 * after all tests. The name test signs in the demo user by storing a new server token in the
 * session store. It then calls saveDisplayName with fresh state holders and reads back the error,
 * the busy flag, the draft and the server user.
 */
package dev.cyvinex.salahtime.rules

import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import dev.cyvinex.salahtime.SalahtimeApp
import dev.cyvinex.salahtime.data.FavoriteRow
import dev.cyvinex.salahtime.data.MeResponse
import dev.cyvinex.salahtime.i18n.RegionalLanguages
import dev.cyvinex.salahtime.ui.account.saveDisplayName
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

/** The display-name rule (ui/account/SaveDisplayName.kt) and the suggested languages (i18n/RegionalLanguages.kt). */
@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
    companion object {
        private lateinit var server: StubServer

        @BeforeClass @JvmStatic
        fun startServer() { server = StubServer.startShared() }

        @AfterClass @JvmStatic
        fun stopServer() = StubServer.stopShared()
    }

    @Test
    fun displayName_twoToThirtyTwoLettersAndSpaces_collapsedBeforeSaving() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<SalahtimeApp>()
        // Server state is read under its lock.
        val user = synchronized(server.state) { server.state.userByEmail("demo@salahtime.example")!! }
        app.container.sessionStore.setAccessToken(synchronized(server.state) { server.state.newToken(user) })
        val draft = mutableStateOf("")
        val error = mutableStateOf<String?>(null)
        val busy = mutableStateOf(false)
        // Each call puts the name in the draft, runs the save, and returns the error it left, or
        // null on success.
        suspend fun save(name: String): String? {
            draft.value = name
            saveDisplayName(
                app.container.api, {}, busy, error, draft, mutableStateOf(null), mutableStateOf(true),
                mutableStateOf(false), mutableStateOf(null), mutableStateOf<MeResponse?>(null),
                mutableStateOf(emptyList<FavoriteRow>()),
            )
            return error.value
        }
        // Trimmed, this is a single letter, one short of the minimum.
        assertEquals("Name must be at least 2 characters.", save("  A  "))
        // Thirty-three letters, one over the limit.
        assertEquals("Name must be at most 32 characters.", save("A".repeat(33)))
        assertEquals("Numbers are not allowed.", save("Ali2"))
        assertEquals("Only letters, spaces, and . _ - are allowed.", save("Ali@Khan"))
        // The busy flag is cleared after every refused save, and the stored name is unchanged.
        assertFalse(busy.value)
        assertEquals("Demo User", user.displayName)
        // Once trimmed and with inner spaces collapsed, the name passes; the server and the draft
        // both get "Ali Khan".
        assertNull(save("  Ali   Khan "))
        assertEquals("Ali Khan", user.displayName)
        assertEquals("Ali Khan", draft.value)
    }

    @Test
    fun suggestedLanguages_onlyBundledOnes_withADefault() {
        // Country codes match in either case, and null gives a default list of three languages.
        assertEquals(listOf("ur", "en", "hi"), RegionalLanguages.forCountry("pk"))
        assertEquals(listOf("en", "hi"), RegionalLanguages.forCountry("BD"))
        assertEquals(listOf("en", "hi", "te"), RegionalLanguages.forCountry(null))
    }
}
