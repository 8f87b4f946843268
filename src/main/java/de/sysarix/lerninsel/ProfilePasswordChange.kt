/*
 * Sends the old and new password through the store's "password" API call; on success it logs out,
 * clears both fields and asks for a new sign-in, and on failure it shows the error message or a
 * fallback.
 */
package de.sysarix.lerninsel

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun changePassword(
    onChange: () -> Unit,
    store: Store,
    oldPassword: MutableState<String>,
    newPassword: MutableState<String>,
    message: MutableState<String>,
    busy: MutableState<Boolean>
) {
    runCatching {
        store.api("password", JSONObject().put("old_password", oldPassword.value).put("new_password", newPassword.value))
    }.onSuccess {
        // A failed logout is ignored; the password change already succeeded
        runCatching { store.logout() }
        oldPassword.value = ""
        newPassword.value = ""
        message.value = "Passwort geändert. Bitte neu anmelden."
    }.onFailure {
        message.value = it.message ?: "Änderung fehlgeschlagen"
    }
    // Reached after either branch, so busy is cleared before onChange runs.
    busy.value = false
    onChange()
}
