/*
 * Renders the account screen as a Compose function that shows either a signed-in layout of
 * collapsible settings sections or a guest layout with Google and email sign-in. Screen state
 * lives in remembered MutableState holders seeded from UiSessionCache. Those same holders are
 * passed into refresh, handleGoogleSignIn and the section composables, so any of them can update
 * the profile, favourites, busy flag and messages. On first composition refresh loads public
 * config and the current user, then writes the result back into UiSessionCache and marks it
 * hydrated. Google sign-in starts in startGoogle, goes through an activity-result launcher, and
 * hands the returned data to handleGoogleSignIn. Feedback screenshots are downscaled and turned
 * into Base64 JPEG strings before they are sent.
 */
package dev.cyvinex.salahtime.ui.account

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.maps.model.LatLng
import dev.cyvinex.salahtime.BuildConfig
import dev.cyvinex.salahtime.R
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.FavoriteRow
import dev.cyvinex.salahtime.data.FeedbackRequest
import dev.cyvinex.salahtime.data.MeResponse
import dev.cyvinex.salahtime.data.SessionStore
import dev.cyvinex.salahtime.data.UiSessionCache
import dev.cyvinex.salahtime.notifications.NotificationPrefs
import dev.cyvinex.salahtime.notifications.NotificationPrefsState
import java.io.ByteArrayOutputStream
import java.util.TimeZone
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Wraps content in a full-width bordered column with 16dp padding and a title row above it,
 * spacing children 8dp apart; used for sections that are always expanded.
 */
@Composable
private fun AccountSection(title: String, content: @Composable () -> Unit) {
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .border(1.dp, MaterialTheme.colorScheme.outline)
      .padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    Text(title, style = MaterialTheme.typography.titleMedium)
    content()
  }
}

/**
 * The MutableState holders declared below are shared with helper functions, so a change made by
 * refresh or a sign-in handler recomposes this screen directly. The optional callbacks default to
 * no-ops, so callers may omit map and profile notifications.
 */
@Composable
fun AccountScreen(
  api: ApiClient,
  sessionStore: SessionStore,
  notificationPrefs: NotificationPrefs,
  userLatLng: LatLng?,
  onOpenMosque: (String) -> Unit,
  onOpenPrivacy: () -> Unit,
  onOpenSubmit: () -> Unit,
  onShowOnMap: (String, Double, Double) -> Unit = { _, _, _ -> },
  onProfileChanged: (String?) -> Unit = {},
) {
  val ctx = LocalContext.current
  val scope = rememberCoroutineScope()
  // Seeding from UiSessionCache lets a return visit show the last loaded user and favourites at
  // once, and loading starts true only when the cache was never hydrated.
  val me = remember { mutableStateOf(UiSessionCache.me) }
  val loading = remember { mutableStateOf(!UiSessionCache.accountHydrated) }
  val busy = remember { mutableStateOf(false) }
  val error = remember { mutableStateOf<String?>(null) }
  val info = remember { mutableStateOf<String?>(null) }
  val favorites = remember { mutableStateOf(UiSessionCache.favorites) }
  val email = remember { mutableStateOf("") }
  val password = remember { mutableStateOf("") }
  val verifyToken = remember { mutableStateOf<String?>(null) }
  val feedback = remember { mutableStateOf("") }
  // Holds one of the keys offered by the contact buttons below ("none", "whatsapp" or "email");
  // "none" hides the contact field.
  val feedbackContactMethod = remember { mutableStateOf("none") }
  val feedbackContactValue = remember { mutableStateOf("") }
  val feedbackScreenshots = remember { mutableStateOf<List<String>>(emptyList()) }
  val displayNameDraft = remember { mutableStateOf(me.value?.user?.displayName ?: "") }
  val editingName = remember { mutableStateOf(false) }
  val changingPassword = remember { mutableStateOf(false) }
  val googleClientId = remember { mutableStateOf<String?>(null) }
  val googleConfigReady = remember { mutableStateOf(false) }
  // Holds the key of the one expandable section that is open, or null when all are collapsed, so
  // opening one section closes any other. The "tester" and "spread" keys are shared by both
  // layouts, so an open section stays open when the user signs in or out.
  val selectedSection = remember { mutableStateOf<String?>(null) }
  val showDelete = remember { mutableStateOf(false) }
  // Until the preferences flow emits, the notification section renders against a default
  // NotificationPrefsState.
  val notifState = notificationPrefs.flow.collectAsState(initial = NotificationPrefsState())

  // Stores the user's coordinates for notifications whenever they change, with the device's time
  // zone.
  LaunchedEffect(userLatLng) {
    if (userLatLng != null) {
      notificationPrefs.saveLocation(
        userLatLng.latitude,
        userLatLng.longitude,
        TimeZone.getDefault().id,
      )
    }
  }

  // Runs once per composition entry. Only googleConfigReady depends on it finishing, and that flag
  // gates the Google button even when no client id is found.
  LaunchedEffect(Unit) {
    val config = runCatching { api.service.publicConfig() }.getOrNull()
    // A blank id from the server or the build counts as absent, so googleClientId becomes null and
    // the Google button stays disabled.
    googleClientId.value = config?.googleClientId?.takeIf { it.isNotBlank() }
      ?: BuildConfig.GOOGLE_WEB_CLIENT_ID.takeIf { it.isNotBlank() }
    googleConfigReady.value = true
  }

  // Keyed on the token, so setting a new token cancels any earlier polling and starts over. The
  // loop polls every 3 seconds up to 40 times, about two minutes in total. A failed status call
  // counts as one attempt. If the address is never verified, the token stays set and polling
  // simply stops.
  LaunchedEffect(verifyToken.value) {
    val t = verifyToken.value ?: return@LaunchedEffect
    repeat(40) {
      delay(3_000)
      val st = runCatching { api.service.emailStatus(t) }.getOrNull()
      if (st?.verified == true) {
        info.value = "Email verified."
        // After verification, refresh() runs with its default force, which is true only while the
        // account cache hasn't been hydrated yet. It runs before verifyToken is cleared, since
        // clearing it cancels this effect.
        refresh(api, onProfileChanged, loading, error, googleClientId, me, displayNameDraft, favorites)
        verifyToken.value = null
        return@LaunchedEffect
      }
    }
  }

  LaunchedEffect(Unit) {
    // On a first visit force is true and the spinner shows. Later visits refresh silently over the
    // cached values.
    refresh(api, onProfileChanged, loading, error, googleClientId, me, displayNameDraft, favorites, force = !UiSessionCache.accountHydrated)
  }

  // Runs when the multi-image picker returns. An empty list means nothing was picked, and any
  // earlier attachments are kept.
  val pickScreenshot =
    rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
      if (uris.isEmpty()) return@rememberLauncherForActivityResult
      val next =
        uris.mapNotNull { uri -> encodeScreenshotUri(ctx, uri) }.take(3)
      if (next.isNotEmpty()) {
        // The cap is applied again after merging with earlier picks. For example, 2 attached plus
        // 3 new gives 5, and distinct().take(3) keeps the 2 old ones and the first new one.
        // Identical encodings are merged by distinct().
        feedbackScreenshots.value = (feedbackScreenshots.value + next).distinct().take(3)
        info.value = "${feedbackScreenshots.value.size} screenshot(s) attached"
      }
    }

  val googleLauncher =
    rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
      val data = result.data
      // A null result means the user cancelled or the flow failed. Busy has to be reset here,
      // since handleGoogleSignIn never runs in that case.
      if (data == null) {
        // Only an explicit cancel is shown as info. Any other result code without data is reported
        // as an error.
        if (result.resultCode == Activity.RESULT_CANCELED) {
          info.value = "Sign-in cancelled"
        } else {
          error.value = "Google sign-in returned no data."
        }
        busy.value = false
        return@rememberLauncherForActivityResult
      }
      // handleGoogleSignIn is suspending, so it runs in the screen's coroutine scope and is
      // cancelled if the screen leaves composition.
      scope.launch {
        handleGoogleSignIn(
          data, api, sessionStore, ctx, busy, error, info, onProfileChanged, loading, googleClientId,
          me, displayNameDraft, favorites,
        )
      }
    }

  // The button needs the config lookup to have finished, a non-blank client id, and no other
  // request in flight.
  val googleSignInEnabled =
    googleConfigReady.value && !googleClientId.value.isNullOrBlank() && !busy.value

  val authed = me.value?.authenticated == true
  val headerTitle =
    if (me.value != null && authed) {
      // A blank display name is treated like a missing one, so the header falls back to the email
      // and then to "Account".
      me.value?.user?.displayName?.ifBlank { null } ?: me.value?.user?.email ?: "Account"
    } else {
      "Account"
    }

  Column(
    modifier = Modifier
      .fillMaxSize()
      .verticalScroll(rememberScrollState())
      .padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    Text(headerTitle, style = MaterialTheme.typography.headlineSmall)
    // The indicator appears above the sections but does not hide them, so cached content stays
    // visible while a refresh runs.
    if (loading.value) {
      CircularProgressIndicator()
    }
    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    info.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }

    // The authenticated flag from the last me() response picks the layout. Setting me to an
    // unauthenticated response, as the delete flow does, switches the screen to the guest layout.
    if (authed) {
      AccountSection(stringResource(R.string.section_check_updates)) {
        CheckForUpdatesSection(api)
      }
      ExpandableAccountSection(
        title = stringResource(R.string.section_favourites),
        expanded = selectedSection.value == "favourites",
        onClick = { selectedSection.value = if (selectedSection.value == "favourites") null else "favourites" },
      ) {
        // Receives the refresh holders so it can reload the account after it changes a favourite.
        FavoritesSection(
          api = api,
          scope = scope,
          onOpenMosque = onOpenMosque,
          favorites = favorites,
          onOpenMap = onShowOnMap,
          userLatLng = userLatLng,
          onProfileChanged = onProfileChanged,
          loading = loading,
          error = error,
          googleClientId = googleClientId,
          me = me,
          displayNameDraft = displayNameDraft,
        )
      }
      ExpandableAccountSection(
        title = stringResource(R.string.section_profile_settings),
        expanded = selectedSection.value == "profile",
        onClick = { selectedSection.value = if (selectedSection.value == "profile") null else "profile" },
      ) {
        ProfileSettingsContent(
          user = me.value?.user,
          api = api,
          scope = scope,
          sessionStore = sessionStore,
          context = ctx,
          onProfileChanged = onProfileChanged,
          me = me,
          displayNameDraft = displayNameDraft,
          favorites = favorites,
          showDelete = showDelete,
          busy = busy,
          error = error,
          info = info,
          loading = loading,
          googleClientId = googleClientId,
          editingName = editingName,
          changingPassword = changingPassword,
          password = password,
        )
      }
      ExpandableAccountSection(
        title = stringResource(R.string.section_language),
        expanded = selectedSection.value == "language",
        onClick = { selectedSection.value = if (selectedSection.value == "language") null else "language" },
      ) {
        LanguagePrivacySection()
      }
      ExpandableAccountSection(
        title = stringResource(R.string.section_notifications),
        expanded = selectedSection.value == "notifications",
        onClick = { selectedSection.value = if (selectedSection.value == "notifications") null else "notifications" },
      ) {
        NotificationSettingsSection(
          prefs = notificationPrefs,
          state = notifState.value,
          api = api,
        )
      }
      ExpandableAccountSection(
        title = stringResource(R.string.section_tester),
        expanded = selectedSection.value == "tester",
        onClick = { selectedSection.value = if (selectedSection.value == "tester") null else "tester" },
      ) {
        BecomeTesterSection(api, authenticated = true)
      }
      ExpandableAccountSection(
        title = stringResource(R.string.section_spread),
        expanded = selectedSection.value == "spread",
        onClick = { selectedSection.value = if (selectedSection.value == "spread") null else "spread" },
      ) {
        SpreadTheWordSection()
      }
      OutlinedButton(onClick = onOpenSubmit, modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.section_submit_mosque))
      }
      AccountSection("Send feedback") {
        Text("Goes to the admin console / notification bell.", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f), style = MaterialTheme.typography.bodySmall)
        OutlinedTextField(
          value = feedback.value,
          onValueChange = { feedback.value = it },
          modifier = Modifier.fillMaxWidth(),
          label = { Text("Message") },
        )
        Text("Preferred contact", style = MaterialTheme.typography.labelMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
          // Each pair maps the key that is stored and sent to the label that is shown; the filled
          // circle marks the current choice.
          listOf("none" to "None", "whatsapp" to "WhatsApp", "email" to "Email").forEach { (key, label) ->
            OutlinedButton(
              onClick = {
                feedbackContactMethod.value = key
                if (key == "email" && feedbackContactValue.value.isBlank()) {
                  feedbackContactValue.value = me.value?.user?.email.orEmpty()
                }
              },
            ) {
              Text(
                if (feedbackContactMethod.value == key) "● $label" else "○ $label",
                maxLines = 1,
              )
            }
          }
        }
        if (feedbackContactMethod.value != "none") {
          OutlinedTextField(
            value = feedbackContactValue.value,
            onValueChange = { feedbackContactValue.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(if (feedbackContactMethod.value == "email") "Email" else "WhatsApp number") },
          )
        }
        OutlinedButton(onClick = { pickScreenshot.launch("image/*") }) {
          val n = feedbackScreenshots.value.size
          Text(
            if (n == 0) "Attach screenshots (0/3)" else "Attach screenshots ($n/3)" +
              if (n >= 3) " · max reached" else "",
          )
        }
        if (feedbackScreenshots.value.isNotEmpty()) {
          TextButton(onClick = { feedbackScreenshots.value = emptyList() }) {
            Text("Clear attached screenshots")
          }
        }
        Button(
          onClick = {
            scope.launch {
              busy.value = true
              error.value = null
              info.value = null
              // The value is captured once, so the count in the success message matches what was
              // actually sent even if the list changes meanwhile.
              val screenshots = feedbackScreenshots.value.take(3)
              runCatching {
                api.service.feedback(
                  FeedbackRequest(
                    message = feedback.value,
                    preferredContact = feedbackContactValue.value.trim().takeIf { it.isNotBlank() }
                      ?.let { mapOf("method" to feedbackContactMethod.value, "value" to it) },
                    diagnostics = screenshots.takeIf { it.isNotEmpty() }?.let { mapOf("screenshots" to it) },
                  ),
                )
              }.onSuccess {
                // The form is reset only on success. On failure every input is kept so the user
                // can resend.
                feedback.value = ""
                feedbackContactMethod.value = "none"
                feedbackContactValue.value = ""
                feedbackScreenshots.value = emptyList()
                info.value =
                  if (screenshots.isEmpty()) {
                    "Feedback sent — thank you."
                  } else {
                    "Feedback sent with ${screenshots.size} screenshot(s)."
                  }
              }.onFailure { ex ->
                error.value = ex.message ?: "Failed to send"
              }
              // Runs after either outcome, because runCatching keeps the exception from leaving
              // the coroutine.
              busy.value = false
            }
          },
          enabled = !busy.value && feedback.value.trim().length >= 10,
        ) {
          Text("Send feedback")
        }
      }
      OutlinedButton(onClick = onOpenPrivacy, modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.section_view_privacy))
      }
      // Shown only when the server marks the user as admin; a null user or flag hides it.
      if (me.value?.user?.isAdmin == true) {
        AccountSection(stringResource(R.string.admin_apps_title)) {
          Text(
            stringResource(R.string.admin_apps_desc),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
            style = MaterialTheme.typography.bodySmall,
          )
          Text(
            "Open the website Admin console for analytics and private-space approvals.",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
            style = MaterialTheme.typography.bodySmall,
          )
          OutlinedButton(
            onClick = {
              ctx.startActivity(
                Intent(
                  android.content.Intent.ACTION_VIEW,
                  android.net.Uri.parse("${BuildConfig.API_BASE_URL.trimEnd('/')}/admin"),
                ),
              )
            },
            modifier = Modifier.fillMaxWidth(),
          ) {
            Text(stringResource(R.string.admin_apps_open_admin))
          }
          OutlinedButton(
            onClick = {
              ctx.startActivity(
                Intent(
                  android.content.Intent.ACTION_VIEW,
                  android.net.Uri.parse("https://app.example/get-app"),
                ),
              )
            },
            modifier = Modifier.fillMaxWidth(),
          ) {
            Text(stringResource(R.string.admin_apps_get_prod))
          }
          OutlinedButton(
            onClick = {
              ctx.startActivity(
                Intent(
                  android.content.Intent.ACTION_VIEW,
                  android.net.Uri.parse("${BuildConfig.API_BASE_URL}get-app"),
                ),
              )
            },
            modifier = Modifier.fillMaxWidth(),
          ) {
            Text(stringResource(R.string.admin_apps_get_dev))
          }
        }
      }
      ExpandableAccountSection(
        title = "Private prayer space",
        expanded = selectedSection.value == "private",
        onClick = { selectedSection.value = if (selectedSection.value == "private") null else "private" },
      ) {
        Text(
          "Find or add apartment/company musallas (100m). Full flow is on the website Account page.",
          style = MaterialTheme.typography.bodySmall,
        )
        OutlinedButton(
          onClick = {
            ctx.startActivity(
              Intent(
                android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse("${BuildConfig.API_BASE_URL}account#private-space"),
              ),
            )
          },
          modifier = Modifier.fillMaxWidth(),
        ) {
          Text("Open private space on website")
        }
      }
    } else {
      Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
          Text("Sign in with Google", style = MaterialTheme.typography.titleMedium)
          Text(
            "We create your Salahtime account automatically. Your Google email is your username.",
            style = MaterialTheme.typography.bodySmall,
          )
          // startGoogle sets busy, so this button disables itself while sign-in is pending.
          GoogleSignInButton(
            onClick = {
              startGoogle(
                ctx = ctx,
                googleClientId = googleClientId,
                error = error,
                busy = busy,
                info = info,
                launcher = googleLauncher,
              )
            },
            enabled = googleSignInEnabled,
            loading = busy.value && googleConfigReady.value,
          )
        }
      }
      Card {
        // Receives verifyToken, so the email flow can start the verification polling effect above
        // by setting it.
        AccountFormContent(
          scope = scope,
          api = api,
          sessionStore = sessionStore,
          onProfileChanged = onProfileChanged,
          email = email,
          password = password,
          busy = busy,
          error = error,
          info = info,
          loading = loading,
          googleClientId = googleClientId,
          me = me,
          displayNameDraft = displayNameDraft,
          favorites = favorites,
          verifyToken = verifyToken,
        )
      }
      ExpandableAccountSection(
        title = stringResource(R.string.section_how_sign_in),
        expanded = selectedSection.value == "policy",
        onClick = { selectedSection.value = if (selectedSection.value == "policy") null else "policy" },
      ) {
        AuthPolicySection()
      }
      ExpandableAccountSection(
        title = stringResource(R.string.section_language),
        expanded = selectedSection.value == "language_guest",
        onClick = { selectedSection.value = if (selectedSection.value == "language_guest") null else "language_guest" },
      ) {
        LanguagePrivacySection()
      }
      ExpandableAccountSection(
        title = stringResource(R.string.section_tester),
        expanded = selectedSection.value == "tester",
        onClick = { selectedSection.value = if (selectedSection.value == "tester") null else "tester" },
      ) {
        BecomeTesterSection(api, authenticated = false)
      }
      ExpandableAccountSection(
        title = stringResource(R.string.section_spread),
        expanded = selectedSection.value == "spread",
        onClick = { selectedSection.value = if (selectedSection.value == "spread") null else "spread" },
      ) {
        SpreadTheWordSection()
      }
      ExpandableAccountSection(
        title = stringResource(R.string.section_privacy),
        expanded = selectedSection.value == "privacy",
        onClick = { selectedSection.value = if (selectedSection.value == "privacy") null else "privacy" },
      ) {
        Text(
          stringResource(R.string.privacy_intl),
          style = MaterialTheme.typography.bodySmall,
        )
        OutlinedButton(onClick = onOpenPrivacy, modifier = Modifier.fillMaxWidth()) {
          Text(stringResource(R.string.section_view_privacy))
        }
      }
    }

    // Composed in both layouts. Its visibility depends only on showDelete, which this function
    // otherwise only clears.
    DeleteAccountDialog(
      showDelete.value,
      { showDelete.value = false },
      {
        // The dialog closes before the request starts, so a slow delete cannot be confirmed twice
        // from the same dialog.
        showDelete.value = false
        scope.launch {
          busy.value = true
          error.value = null
          runCatching { api.service.deleteAccount() }
            .onSuccess {
              // On success the stored session and the account cache are both cleared before local
              // state is reset. This keeps a later visit from rehydrating the deleted user from
              // UiSessionCache.
              sessionStore.clear()
              UiSessionCache.invalidateAccount()
              me.value = MeResponse(authenticated = false)
              favorites.value = emptyList()
              onProfileChanged("")
              info.value = "Account deleted."
            }
            .onFailure { ex ->
              error.value = ex.message ?: "Failed to delete account"
            }
          // Cleared after both outcomes; the session is kept when the delete call fails.
          busy.value = false
        }
      },
    )
    Spacer(Modifier.height(24.dp))
  }
}

/**
 * Reloads config, the current user and favourites into the given holders, then caches them in
 * UiSessionCache. force only decides whether the spinner is shown, and the finally block always
 * clears it. A failed config call is ignored and a failed favourites call yields an empty list,
 * but a failed me() call skips the updates that follow it. In that case it leaves me, favourites
 * and the cache as they were and shows the error.
 */
internal suspend fun refresh(
  api: ApiClient,
  onProfileChanged: (String?) -> Unit,
  loading: MutableState<Boolean>,
  error: MutableState<String?>,
  googleClientId: MutableState<String?>,
  me: MutableState<MeResponse?>,
  displayNameDraft: MutableState<String>,
  favorites: MutableState<List<FavoriteRow>>,
  force: Boolean = !UiSessionCache.accountHydrated,
) {
  try {
    if (force) loading.value = true
    // Clears any earlier error up front, so a successful reload removes a stale message.
    error.value = null
    val config = runCatching { api.service.publicConfig() }.getOrNull()
    // Falls back to the client id bundled in the build when the server has none.
    googleClientId.value = config?.googleClientId?.takeIf { it.isNotBlank() }
      ?: BuildConfig.GOOGLE_WEB_CLIENT_ID.takeIf { it.isNotBlank() }
    val meRes = api.service.me()
    me.value = meRes
    displayNameDraft.value = meRes.user?.displayName ?: ""
    // The callback gets the raw display name, which may be null for a guest or for a user without
    // one.
    onProfileChanged(meRes.user?.displayName)
    favorites.value = if (meRes.authenticated) {
      runCatching { api.service.favorites().favorites }.getOrDefault(emptyList())
    } else {
      emptyList()
    }
    // The cache is written only after every step succeeds, so accountHydrated never becomes true
    // after a failed load.
    UiSessionCache.me = me.value
    UiSessionCache.favorites = favorites.value
    UiSessionCache.accountHydrated = true
  } catch (ex: Exception) {
    error.value = ex.message ?: "Failed to load account"
  } finally {
    loading.value = false
  }
}

/**
 * Returns null when the stream cannot be opened, the bytes are not a decodable image, or any step
 * throws, and the picker callback drops null results.
 */
private fun encodeScreenshotUri(
  context: android.content.Context,
  uri: android.net.Uri,
): String? = try {
  val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
  val original = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
  val maxDim = 960
  val bitmap =
    if (original.width <= maxDim && original.height <= maxDim) {
      original
    } else {
      // The smaller ratio keeps the aspect ratio while fitting both sides. For example, 1920x1080
      // gives min(0.5, 0.889) = 0.5, which yields 960x540.
      val scale = minOf(
        maxDim.toFloat() / original.width.toFloat(),
        maxDim.toFloat() / original.height.toFloat(),
      )
      Bitmap.createScaledBitmap(
        original,
        (original.width * scale).toInt().coerceAtLeast(1),
        (original.height * scale).toInt().coerceAtLeast(1),
        true,
      )
    }
  val output = ByteArrayOutputStream()
  var quality = 70
  // Tries quality 70, 60, 50 and then 40, stopping at the first result of at most 240,000 bytes.
  // After the attempt at 40 the loop ends regardless, so the output can still exceed that size.
  do {
    // The buffer is reset before each try, so only the last compression's bytes remain.
    output.reset()
    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)
    quality -= 10
  } while (output.size() > 240_000 && quality >= 40)
  // NO_WRAP leaves out line breaks, so the string goes into the request body as one continuous
  // value.
  Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
} catch (_: Exception) {
  null
}

internal fun startGoogle(
  ctx: android.content.Context,
  googleClientId: MutableState<String?>,
  error: MutableState<String?>,
  busy: MutableState<Boolean>,
  info: MutableState<String?>,
  launcher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>,
) {
  val clientId = googleClientId.value
  // The early return does not touch busy, so the button stays usable after this error.
  if (clientId.isNullOrBlank()) {
    error.value = "Google sign-in is not configured on the server."
    return
  }
  // The id token is requested for the configured web client id, and requestEmail adds the user's
  // email to the result.
  val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
    .requestIdToken(clientId)
    .requestEmail()
    .build()
  val client = GoogleSignIn.getClient(ctx, options)
  // The busy flag set here is cleared by the launcher callback on a null result, or otherwise by
  // handleGoogleSignIn.
  busy.value = true
  error.value = null
  info.value = null
  fun launch() {
    launcher.launch(client.signInIntent)
  }
  // When a Google account is still signed in on the device, it is signed out first and the intent
  // launches only when that call completes. The completion listener fires on failure as well, so
  // the launch happens either way.
  if (GoogleSignIn.getLastSignedInAccount(ctx) != null) {
    client.signOut().addOnCompleteListener { launch() }
  } else {
    launch()
  }
}

val FreshGreen = Color(0xFF16A34A)
val BellAmber = Color(0xFFF59E0B)
