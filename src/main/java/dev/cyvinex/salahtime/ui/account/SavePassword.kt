/*
 * Sends the password text to the service. On success it clears the field and leaves edit mode, and
 * any exception's message goes to the error state.
 */
package dev.cyvinex.salahtime.ui.account

import androidx.compose.runtime.MutableState

import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.PasswordSetRequest

suspend fun savePassword(
    api: ApiClient,
    busy: MutableState<Boolean>,
    password: MutableState<String>,
    info: MutableState<String?>,
    editingPassword: MutableState<Boolean>,
    error: MutableState<String?>
) {
    setBusy(busy, true)
    setError(error, null)
    try {
        // The text is sent without any local length or character checks.
        api.service.setPassword(PasswordSetRequest(getPasswordText(password)))
        setInfo(info, "Password saved")
        setPasswordText(password, "")
        setEditingPassword(editingPassword, false)
    } catch (e: Exception) {
        setError(error, e.message)
    } finally {
        // Busy is cleared whether the request succeeds or throws.
        setBusy(busy, false)
    }
}
