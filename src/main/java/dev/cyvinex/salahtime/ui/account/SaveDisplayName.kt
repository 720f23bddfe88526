/*
 * Checks and normalises a draft display name, sends it to the account service, and then updates
 * the Compose states. After that it calls refresh with the saved name. The busy flag is set before
 * validation, so a rejected name also raises and clears it.
 */
package dev.cyvinex.salahtime.ui.account

import androidx.compose.runtime.MutableState

import dev.cyvinex.salahtime.data.ApiClient
import dev.cyvinex.salahtime.data.DisplayNameUpdateRequest
import dev.cyvinex.salahtime.data.FavoriteRow
import dev.cyvinex.salahtime.data.MeResponse

suspend fun saveDisplayName(
    api: ApiClient,
    onProfileChanged: (String?) -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    displayNameDraft: MutableState<String>,
    info: MutableState<String?>,
    editingName: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    googleClientId: MutableState<String?>,
    me: MutableState<MeResponse?>,
    favorites: MutableState<List<FavoriteRow>>
) {
    setBusy(busy, true)
    setError(error, null)
    try {
        // Runs of whitespace collapse to one space after trimming. For example, "  Abu   Bakr "
        // becomes "Abu Bakr", 8 characters, and that length is what the 2–32 limits check.
        val candidate = getDisplayNameDraft(displayNameDraft).trim().replace(Regex("\\s+"), " ")
        if (candidate.length < 2) { setError(error, "Name must be at least 2 characters."); return }
        if (candidate.length > 32) { setError(error, "Name must be at most 32 characters."); return }
        // Digits are tested before the allowed-character rule so they get their own message;
        // isLetter also accepts non-Latin letters.
        if (candidate.any { it.isDigit() }) { setError(error, "Numbers are not allowed."); return }
        if (!candidate.all { it.isLetter() || it == ' ' || it == '.' || it == '_' || it == '-' }) {
            setError(error, "Only letters, spaces, and . _ - are allowed.")
            return
        }
        val out = api.service.updateAccount(DisplayNameUpdateRequest(candidate))
        // The server's displayName is used when the response holds a String under that key,
        // otherwise the sent candidate.
        val saved = (out["displayName"] as? String) ?: candidate
        setDisplayNameDraft(displayNameDraft, saved)
        setInfo(info, "Assalamualaikum $saved — name saved.")
        setEditingName(editingName, false)
        onProfileChanged(saved)
        refresh(api, onProfileChanged, loading, error, googleClientId, me, displayNameDraft, favorites)
    } catch (e: Exception) {
        setError(error, e.message)
    } finally {
        // Runs on validation returns and exceptions too, so busy never stays set.
        setBusy(busy, false)
    }
}
