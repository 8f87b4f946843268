package de.sysarix.lerninsel

import androidx.compose.runtime.MutableState

internal suspend fun logoutProfile(
    store: Store,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
    onChange: () -> Unit
) {
    // Try a last sync before logging out; failures of either step are ignored
    runCatching { store.sync() }
    runCatching { store.logout() }
    // This message is set even when sync or logout threw, so no failure is reported.
    message.value = "Abgemeldet. Noch nicht übertragene Daten bleiben lokal diesem Konto zugeordnet."
    busy.value = false
    onChange()
}
