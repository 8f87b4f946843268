/*
 * Tests login, sync, logout, password change and reset through the profile tab. It also covers
 * sync cases that call Store directly without the UI.
 */
package de.sysarix.lerninsel

import androidx.compose.ui.test.ExperimentalTestApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class ProfileTest : ScreenTest() {
    /**
     * Returns the first question of the lesson with the given id.
     */
    private fun Store.question(lesson: String) = lessons().first { it.id == lesson }.questions[0]

    @Test
    fun loginShowsErrorsThenTheAccount() = app { store ->
        click("Profil")
        // A plain HTTP address is rejected before any login attempt. Then a wrong password fails
        // and the right one succeeds.
        type("Serveradresse", "http://localhost")
        click("Anmelden")
        await("Bitte eine gültige HTTPS-Serveradresse eingeben.")
        login("anna", "falsch", expect = "Benutzername oder Passwort falsch.")
        login("anna")
        assertTrue(store.token.isNotBlank())
    }

    @Test
    fun syncSendsAnswersOwnLessonsAndDeletions() = app { store ->
        login("anna")
        // Two own lessons and one answer are created locally and synced. Then one lesson is
        // deleted and synced again.
        store.saveOwn(ownLesson("a"))
        store.saveOwn(ownLesson("b"))
        store.answer(store.question("j2-db"), true)
        click("Synchronisieren")
        await("Gesichert und aktualisiert.")
        store.deleteOwn("b")
        click("Synchronisieren")
        // The second sync has finished once the pending deletion list is empty.
        waitUntil(timeoutMillis = 10_000) { store.deleted().length() == 0 }
        val anna = server.accounts[0]
        assertEquals(10, anna.xp)
        // The server keeps only the lesson that was not deleted and holds the XP, and no unsent
        // events remain.
        assertEquals(listOf("a"), anna.lessons.keys.toList())
        assertEquals(10, store.xp)
        assertEquals(0, store.events().length())
        assertTrue(store.learned(store.question("j2-db")))
        click("Lernen")
        // After sync, the learn tab shows the sharing quota from the server.
        await("Geteilt: 1 von 20 Lektionen")
    }

    @Test
    fun logoutKeepsEachAccountsProgressApart() = app { store ->
        login("anna")
        store.answer(store.question("j2-db"), true)
        click("Abmelden")
        await("Abgemeldet.", substring = true)
        login("ben")
        click("Lernen")
        await("Level 1 · 0 XP · heute 0")
        click("Profil")
        click("Abmelden")
        login("anna")
        click("Lernen")
        await("Level 1 · 10 XP · heute 10")
    }

    @Test
    fun passwordChangeNeedsTheOldPassword() = app {
        login("anna")
        type("Altes Passwort", "falsch")
        type("Neues Passwort", "neu-geheim")
        click("Passwort ändern")
        await("Das alte Passwort stimmt nicht.")
        // The new password stays in its field after a rejected change.
        assertTrue(shows("neu-geheim"))
        type("Altes Passwort", "anna-pass")
        click("Passwort ändern")
        await("Passwort geändert. Bitte neu anmelden.")
        // After a change the old password fails and the new one works.
        login("anna", expect = "Benutzername oder Passwort falsch.")
        login("anna", "neu-geheim")
    }

    @Test
    fun resetClearsProgressButKeepsOwnLessons() = app { store ->
        login("anna")
        store.saveOwn(ownLesson("a"))
        store.answer(store.question("a"), true)
        click("Lernstand zurücksetzen")
        await("Lernstand zurückgesetzt.")
        assertEquals(0, store.xp)
        assertEquals(0, store.progress().length())
        assertEquals(1, store.own().length())
    }

    @Test
    fun answersToLessonsNotYetUploadedWaitForALaterSync() = runBlocking {
        val store = Store(org.robolectric.RuntimeEnvironment.getApplication())
        signIn(store, "anna")
        (1..26).forEach { store.saveOwn(ownLesson("l$it")) }
        store.answer(store.question("l26"), true)
        store.sync()
        assertFalse(server.accounts[0].progress.has("l26-q"))
        assertEquals(1, store.events().length())
        store.sync()
        assertTrue(server.accounts[0].progress.has("l26-q"))
        assertEquals(26, server.accounts[0].lessons.size)
    }

    @Test
    fun failedLoginToAnotherServerKeepsTheAccountsServerAndProgress() = runBlocking {
        val store = Store(org.robolectric.RuntimeEnvironment.getApplication())
        signIn(store, "anna")
        store.answer(store.question("j2-db"), true)
        // A login to an unreachable server fails without touching the signed-in account's base URL
        // or XP.
        runCatching { store.login("https://localhost:1", "anna", "anna-pass") }
        assertEquals(server.url, store.baseUrl)
        assertEquals(10, store.xp)
    }

    @Test
    fun syncDropsItsResultWhenTheServerChangedMeanwhile() = runBlocking {
        val store = Store(org.robolectric.RuntimeEnvironment.getApplication())
        signIn(store, "anna")
        store.answer(store.question("j2-db"), true)
        // Taken before the switch. After a sync whose server changed mid-request, no catalog is
        // stored and the answer event stays queued.
        val prefs = store.prefs
        switchServerDuring(store) { sync() }
        assertFalse(prefs.contains("catalog"))
        assertEquals(1, org.json.JSONArray(prefs.getString("events", "[]")).length())
    }
}
