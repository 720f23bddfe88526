/*
 * Compose sections for an account screen. Most render fixed string resources, while
 * `SpreadTheWordSection` launches a system share chooser. `BecomeTesterSection` keeps its own
 * remembered state: it loads the tester record through `ApiClient` whenever `authenticated`
 * changes, and sends a request from a button. `DeleteAccountDialog` holds no deletion logic of its
 * own; it only reports dismiss or confirm back to the caller, which decides whether the dialog is
 * shown.
 */
package dev.cyvinex.salahtime.ui.account

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.cyvinex.salahtime.R
import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.TesterInfo
import kotlinx.coroutines.launch

@Composable
fun AuthPolicySection() {
    // Four title/body pairs in fixed order: guest, Google, SMS, email. Titles are semibold and
    // bodies use the small body style.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.auth_policy_guest_title), fontWeight = FontWeight.SemiBold)
        Text(stringResource(R.string.auth_policy_guest_body), style = MaterialTheme.typography.bodySmall)
        Text(stringResource(R.string.auth_policy_google_title), fontWeight = FontWeight.SemiBold)
        Text(stringResource(R.string.auth_policy_google_body), style = MaterialTheme.typography.bodySmall)
        Text(stringResource(R.string.auth_policy_sms_title), fontWeight = FontWeight.SemiBold)
        Text(stringResource(R.string.auth_policy_sms_body), style = MaterialTheme.typography.bodySmall)
        Text(stringResource(R.string.auth_policy_email_title), fontWeight = FontWeight.SemiBold)
        Text(stringResource(R.string.auth_policy_email_body), style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun CommunityMessageSection() {
    // The title uses `titleSmall`, and the closing reward line uses medium weight so it stands
    // apart from the two body paragraphs.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            stringResource(R.string.community_built_title),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
        )
        Text(stringResource(R.string.community_built_body), style = MaterialTheme.typography.bodySmall)
        Text(stringResource(R.string.community_integrity_body), style = MaterialTheme.typography.bodySmall)
        Text(
            stringResource(R.string.community_reward),
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
fun SpreadTheWordSection() {
    // The context is captured during composition because `onClick` is not composable, so
    // `stringResource` can't run there and `context.getString` is used instead.
    val context = LocalContext.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.spread_desc), style = MaterialTheme.typography.bodySmall)
        Button(
            onClick = {
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.spread_subject))
                    putExtra(
                        Intent.EXTRA_TEXT,
                        context.getString(R.string.spread_message, "https://app.example"),
                    )
                }
                context.startActivity(Intent.createChooser(intent, context.getString(R.string.spread_chooser)))
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.spread_button))
        }
    }
}

@Composable
fun BecomeTesterSection(api: ApiClient, authenticated: Boolean) {
    // Coroutines launched from this scope are cancelled when the section leaves composition, which
    // includes an in-flight tester request.
    val scope = rememberCoroutineScope()
    // All four values survive recomposition but reset to their initial values if the section is
    // removed and recreated.
    val tester = remember { mutableStateOf<TesterInfo?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val infoMessage = remember { mutableStateOf<String?>(null) }

    // Keyed on `authenticated`, so this reruns on every change: signing out clears the record and
    // signing in fetches it again.
    LaunchedEffect(authenticated) {
        if (!authenticated) {
            tester.value = null
            return@LaunchedEffect
        }
        // Failures are swallowed. The tester value keeps whatever it held and no error text is
        // set.
        runCatching { api.service.testerMe() }
            .getOrNull()
            ?.let { resp ->
                tester.value = resp.tester
            }
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(R.string.tester_desc),
            style = MaterialTheme.typography.bodySmall,
        )
        if (!authenticated) {
            Text(
                stringResource(R.string.tester_sign_in),
                style = MaterialTheme.typography.bodySmall,
            )
            // Because `Column` is inline, this returns from the whole composable, so status,
            // messages and the button are not emitted when signed out.
            return
        }
        // Shown only when a record exists and carries a status.
        tester.value?.status?.let { status ->
            Text(
                stringResource(R.string.tester_status, status),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The error text is cleared at the start of each request, but `infoMessage` is not, so a
        // failed retry can show both the old info line and the new error.
        error.value?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        infoMessage.value?.let {
            Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
        }
        // Offer the request button while there is no tester record or the request is still pending.
        if (tester.value == null || tester.value?.status == "requested") {
            // While a request runs, `busy` disables the button. The info line uses `resp.message`
            // and falls back to `resp.error`. An exception with a null message sets no visible
            // error. If the new record's status is anything other than "requested", the button
            // disappears on the next recomposition.
            Button(
                onClick = {
                    scope.launch {
                        busy.value = true
                        error.value = null
                        try {
                            val resp = api.service.testerRequest()
                            tester.value = resp.tester
                            infoMessage.value = resp.message ?: resp.error
                        } catch (e: Exception) {
                            error.value = e.message
                        } finally {
                            busy.value = false
                        }
                    }
                },
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.tester_request_btn))
            }
        }
    }
}

@Composable
fun DeleteAccountDialog(
    show: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Returning before `remember` discards the typed text whenever `show` becomes false, so
    // reopening the dialog starts with an empty field.
    if (!show) return
    val confirm = remember { mutableStateOf("") }
    // Both an outside dismiss and Cancel call `onDismiss`. Confirm calls `onConfirm` without the
    // typed text, and the dialog stays open until the caller sets `show` to false.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            // Deletion is only enabled once the user has typed DELETE.
            TextButton(onClick = onConfirm, enabled = confirm.value == "DELETE") {
                Text(stringResource(R.string.delete_account_confirm_button))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.action_cancel))
            }
        },
        title = { Text(stringResource(R.string.delete_account_title)) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(stringResource(R.string.delete_account_warning))
                // The match against "DELETE" is exact and case-sensitive. For example, "delete" or
                // "DELETE " with a trailing space keeps the confirm button disabled.
                OutlinedTextField(
                    value = confirm.value,
                    onValueChange = { confirm.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text(stringResource(R.string.delete_account_confirm_hint)) },
                )
            }
        },
    )
}
