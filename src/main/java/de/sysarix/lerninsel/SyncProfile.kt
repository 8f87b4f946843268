/*
 * Runs store.sync and shows a success text or the exception message, then clears busy and calls
 * onChange regardless of outcome.
 */
package de.sysarix.lerninsel

import androidx.compose.runtime.MutableState

internal suspend fun syncProfile(
    store: Store,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
    onChange: () -> Unit
) {
    runCatching { store.sync() }
        .onSuccess { message.value = "Gesichert und aktualisiert." }
        .onFailure { message.value = it.message ?: "Synchronisierung fehlgeschlagen" }
    busy.value = false
    onChange()
}
