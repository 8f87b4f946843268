/*
 * Sends old and new password to the store's password call; on success it logs out and clears both
 * fields, on failure it shows the error, and busy and onChange follow either way.
 */
package de.sysarix.lerninsel

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun changePassword(
    store: Store,
    oldPassword: MutableState<String>,
    newPassword: MutableState<String>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
    onChange: () -> Unit
) {
    runCatching {
        store.api(
            "password",
            JSONObject()
                .put("old_password", oldPassword.value)
                .put("new_password", newPassword.value)
        )
    }.onSuccess {
        // A changed password requires a fresh login
        runCatching { store.logout() }
        // Fields are cleared and the success message set even if logout threw.
        oldPassword.value = ""
        newPassword.value = ""
        message.value = "Passwort geändert. Bitte neu anmelden."
    }.onFailure {
        message.value = it.message ?: "Änderung fehlgeschlagen"
    }
    busy.value = false
    onChange()
}
