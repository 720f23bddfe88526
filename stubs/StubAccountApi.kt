// Stand-in for the API server's account endpoints (SalahtimeApi: email register / verify link /
// status / login, Google sign-in, me, display name, password, sign out, delete; favourites;
// notification subscriptions; feedback; tester me / request / activated). Bodies follow the app's
// data classes (TokenAuthResponse, AuthUser, MeResponse, AccessInfo, EmailStatusResponse,
// FavoritesResponse, NotificationSubscriptionsResponse, TesterMeResponse, TesterRequestResponse).
// Google's id token is taken as the identity: no Google service is asked.
package stubs

import java.util.UUID

class StubAccountApi(private val server: StubServer) {
    private val state get() = server.state

    // ---- email accounts -----------------------------------------------------------------------

    fun register(req: StubRequest): StubReply {
        val email = req.str("email")?.trim().orEmpty()
        val password = req.str("password").orEmpty()
        if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)) throw StubHttpError(400, "Enter a valid email address")
        if (password.length < 8) throw StubHttpError(400, "Password must be at least 8 characters")
        if (state.userByEmail(email) != null) throw StubHttpError(409, "An account with this email already exists; sign in instead")
        val user = User(state.newId("u"), email, password, null, emailVerified = false, authMethod = "email")
        state.users[user.id] = user
        val verifyToken = UUID.randomUUID().toString().replace("-", "")
        state.verifyTokens[verifyToken] = user.id
        // The "sent" verification email: opening the link verifies the address.
        server.log("verification email sent to $email: ${server.baseUrl}api/auth/email/verify?token=$verifyToken")
        return ok(
            tokenResponse(user, state.newToken(user)) + mapOf(
                "message" to "Verification email sent to $email",
                "verifyAddress" to email,
                "verifyToken" to verifyToken,
            ),
        )
    }

    /** The link of the verification email (a page, not an app call). */
    fun verifyLink(req: StubRequest): StubReply {
        val user = req.q("token")?.let { state.verifyTokens[it] }?.let { state.users[it] }
            ?: return StubReply(404, "<p>This verification link is not valid.</p>", "text/html; charset=utf-8")
        user.emailVerified = true
        server.log("email verified: ${user.email}")
        return StubReply(200, "<p>${user.email} is verified. You can return to the app.</p>", "text/html; charset=utf-8")
    }

    fun emailStatus(req: StubRequest): StubReply {
        val token = req.q("token") ?: throw StubHttpError(400, "token is required")
        val user = state.verifyTokens[token]?.let { state.users[it] } ?: throw StubHttpError(404, "Unknown verification token")
        return ok(mapOf("verified" to user.emailVerified, "status" to if (user.emailVerified) "verified" else "pending"))
    }

    fun login(req: StubRequest): StubReply {
        val email = req.str("email")?.trim().orEmpty()
        val password = req.str("password").orEmpty()
        val user = state.userByEmail(email)
        if (user == null || user.password == null || user.password != password) {
            throw StubHttpError(401, "Wrong email or password")
        }
        return ok(tokenResponse(user, state.newToken(user)) + mapOf("message" to "Signed in"))
    }

    fun google(req: StubRequest): StubReply {
        val idToken = req.str("idToken")?.trim().orEmpty()
        if (idToken.isEmpty()) throw StubHttpError(400, "idToken is required")
        // The id token is the identity; one that looks like an email address is that address.
        val email = idToken.takeIf { '@' in it } ?: "$idToken@google.example"
        val user = state.users.values.firstOrNull { it.authMethod == "google" && it.email == email }
            ?: User(state.newId("u"), email, null, email.substringBefore('@'), emailVerified = true, authMethod = "google")
                .also { state.users[it.id] = it }
        val name = user.displayName ?: email.substringBefore('@')
        return ok(tokenResponse(user, state.newToken(user)) + mapOf("greeting" to "Assalamu alaikum, $name"))
    }

    private fun tokenResponse(user: User, token: String): Map<String, Any?> = linkedMapOf(
        "accessToken" to token,
        "authMethod" to user.authMethod,
        "user" to userJson(user),
        "success" to true,
        "emailVerified" to user.emailVerified,
    )

    // ---- me and account -----------------------------------------------------------------------

    fun me(req: StubRequest): StubReply {
        val user = state.userFor(req.token)
        return ok(
            linkedMapOf(
                "authenticated" to (user != null),
                "user" to user?.let { userJson(it) },
                "access" to access(user),
            ),
        )
    }

    fun updateAccount(req: StubRequest): StubReply {
        val user = state.requireUser(req.token)
        val name = req.str("displayName")?.trim()?.replace(Regex("\\s+"), " ").orEmpty()
        if (name.length !in 2..32) throw StubHttpError(400, "Name must be 2 to 32 characters")
        user.displayName = name
        return ok(mapOf("success" to true, "displayName" to name))
    }

    fun setPassword(req: StubRequest): StubReply {
        val user = state.requireUser(req.token)
        val password = req.str("password").orEmpty()
        if (password.length < 8) throw StubHttpError(400, "Password must be at least 8 characters")
        user.password = password
        return ok(mapOf("success" to true, "message" to "Password saved"))
    }

    fun signOut(req: StubRequest): StubReply {
        req.token?.let { state.tokens.remove(it) }
        return ok(mapOf("success" to true))
    }

    fun deleteAccount(req: StubRequest): StubReply {
        val user = state.requireUser(req.token)
        state.users.remove(user.id)
        state.tokens.values.removeAll { it == user.id }
        state.verifyTokens.values.removeAll { it == user.id }
        server.log("account deleted: ${user.email ?: user.id}")
        return ok(mapOf("success" to true, "message" to "Account deleted"))
    }

    // ---- favourites and subscriptions ---------------------------------------------------------

    fun favorites(req: StubRequest): StubReply {
        val user = state.requireUser(req.token)
        val rows = user.favorites.mapNotNull { state.mosques[it] }.map { m ->
            val summary = StubMosqueApi(server).summary(m, 0.0, null)
            linkedMapOf(
                "mosqueId" to m.id,
                "name" to m.name,
                "latitude" to m.lat,
                "longitude" to m.lng,
                "currentPrayer" to summary["currentPrayer"],
                "nextPrayer" to summary["nextPrayer"],
                "needsUpdate" to summary["needsUpdate"],
                "anyPrayerNeedsUpdate" to summary["anyPrayerNeedsUpdate"],
                "freshnessStatus" to summary["freshnessStatus"],
                "notificationsEnabled" to (m.id in user.subscriptions),
            )
        }
        return ok(mapOf("favorites" to rows))
    }

    fun addFavorite(req: StubRequest): StubReply {
        val user = state.requireUser(req.token)
        val m = state.mosque(req.str("mosqueId") ?: throw StubHttpError(400, "mosqueId is required"))
        user.favorites += m.id
        if (user.favouriteNotifications) user.subscriptions += m.id
        return ok(mapOf("success" to true, "mosqueId" to m.id, "favorited" to true))
    }

    fun removeFavorite(req: StubRequest): StubReply {
        val user = state.requireUser(req.token)
        val id = req.q("mosqueId") ?: throw StubHttpError(400, "mosqueId is required")
        val removed = user.favorites.remove(id)
        return ok(mapOf("success" to true, "mosqueId" to id, "favorited" to false, "removed" to removed))
    }

    fun subscriptions(req: StubRequest): StubReply {
        val user = state.requireUser(req.token)
        return ok(mapOf("mosqueIds" to user.subscriptions.toList()))
    }

    fun setSubscription(req: StubRequest): StubReply {
        val user = state.requireUser(req.token)
        val m = state.mosque(req.str("mosqueId") ?: throw StubHttpError(400, "mosqueId is required"))
        val enabled = req.bool("enabled") ?: throw StubHttpError(400, "enabled is required")
        if (enabled) user.subscriptions += m.id else user.subscriptions -= m.id
        return ok(mapOf("success" to true, "mosqueId" to m.id, "enabled" to enabled))
    }

    /** Turns notifications for every favourite on or off (and for favourites added later). */
    fun setFavouriteNotifications(req: StubRequest): StubReply {
        val user = state.requireUser(req.token)
        val enabled = req.bool("enabled") ?: throw StubHttpError(400, "enabled is required")
        user.favouriteNotifications = enabled
        if (enabled) user.subscriptions += user.favorites else user.subscriptions -= user.favorites
        return ok(mapOf("success" to true, "enabled" to enabled, "mosqueIds" to user.subscriptions.toList()))
    }

    // ---- feedback and tester programme --------------------------------------------------------

    fun feedback(req: StubRequest): StubReply {
        val user = state.userFor(req.token)
        val message = req.str("message")?.trim().orEmpty()
        if (message.isEmpty()) throw StubHttpError(400, "Write a message first")
        state.feedback += Feedback(user?.id, message, req.str("mosqueId"), state.now())
        server.log("feedback from ${user?.email ?: "a guest"}: $message")
        return ok(mapOf("success" to true, "message" to "Thank you for your feedback"))
    }

    fun testerMe(req: StubRequest): StubReply {
        val user = state.userFor(req.token)
        return ok(mapOf("authenticated" to (user != null), "tester" to user?.tester?.let { testerJson(it) }, "joinUrlConfigured" to false))
    }

    fun testerRequest(req: StubRequest): StubReply {
        val user = state.requireUser(req.token)
        val existing = user.tester
        if (existing != null) {
            return ok(mapOf("tester" to testerJson(existing), "message" to "Your tester request is already ${existing.status}"))
        }
        val t = Tester(state.newId("T-"), user.email, "requested")
        user.tester = t
        return ok(mapOf("tester" to testerJson(t), "message" to "Tester request received"))
    }

    fun testerActivated(req: StubRequest): StubReply {
        val user = state.requireUser(req.token)
        val version = req.str("versionName") ?: throw StubHttpError(400, "versionName is required")
        // Only a member who asked to be a tester has a record to activate.
        val t = user.tester ?: throw StubHttpError(404, "Not a tester")
        t.status = "active"
        t.appVersion = version
        return ok(mapOf("success" to true, "status" to t.status))
    }

    private fun testerJson(t: Tester) = mapOf("testerRef" to t.ref, "email" to t.email, "status" to t.status, "appVersion" to t.appVersion)

    companion object {
        fun userJson(u: User): Map<String, Any?> = linkedMapOf(
            "id" to u.id,
            "email" to u.email,
            "displayName" to u.displayName,
            "emailVerified" to u.emailVerified,
            "role" to "user",
            "isAdmin" to false,
        )

        /** AccessInfo by tier: a guest may look; a signed-in member may favourite, update times and add mosques. */
        fun access(u: User?): Map<String, Any?> = linkedMapOf(
            "tier" to if (u == null) "guest" else "member",
            "canViewAllMosques" to (u != null),
            "canUpdateTimes" to (u != null),
            "canFavorite" to (u != null),
            "canAddMosque" to (u != null),
            "hasPhone" to false,
        )
    }
}
