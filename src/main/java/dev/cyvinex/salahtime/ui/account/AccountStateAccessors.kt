/*
 * Each function reads or sets one MutableState of the account screen, and a set recomposes
 * whatever reads that state. No value is checked or changed on the way, so passing null clears an
 * error or info message and passing an empty string clears the password or name draft.
 */
package dev.cyvinex.salahtime.ui.account

import androidx.compose.runtime.MutableState

// One-line reads and writes of the account screen's state, used by the save and sign-out helpers.

internal fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

internal fun setError(error: MutableState<String?>, value: String?) { error.value = value }

internal fun setInfo(info: MutableState<String?>, value: String?) { info.value = value }

internal fun getPasswordText(password: MutableState<String>): String = password.value

internal fun setPasswordText(password: MutableState<String>, value: String) { password.value = value }

internal fun setEditingPassword(editingPassword: MutableState<Boolean>, value: Boolean) { editingPassword.value = value }

internal fun getDisplayNameDraft(displayNameDraft: MutableState<String>): String = displayNameDraft.value

internal fun setDisplayNameDraft(displayNameDraft: MutableState<String>, value: String) { displayNameDraft.value = value }

internal fun setEditingName(editingName: MutableState<Boolean>, value: Boolean) { editingName.value = value }
