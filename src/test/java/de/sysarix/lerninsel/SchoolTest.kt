/*
 * Tests the school tab: joining a class, assignments and team boards, feedback with its offline
 * outbox, and the peer review of shared beta questions. Several tests sign different accounts in
 * on the same Store and call Store.api directly to set up votes, class membership or
 * confirmations. They then check the result through the UI.
 */
package de.sysarix.lerninsel

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalTestApi::class)
class SchoolTest : ScreenTest() {
    private fun share(store: Store) = runBlocking {
        // Shares the own lesson mine with no-op message and busy callbacks.
        shareBetaQuestion(store, store.lessons().first { it.id == "mine" }, {}, {})
    }

    /**
     * Signs in the first account, saves the lesson locally and shares it, all without the UI.
     */
    private fun annaSharesHerLesson(store: Store, lesson: JSONObject = ownLesson("mine")) {
        signIn(store, "anna")
        store.saveOwn(lesson)
        share(store)
    }

    private fun ComposeUiTest.sendFeedback(text: String, answer: String) {
        type("Deine Rückmeldung", text)
        click("Feedback senden")
        await(answer, substring = true)
    }

    /**
     * A quiz's own Schließen button may be on screen too. This helper takes the last match,
     * relying on the dialog's button coming after the quiz's.
     */
    private fun ComposeUiTest.closeDialog() = onAllNodes(hasText("Schließen")).run { get(fetchSemanticsNodes().size - 1) }.performClick()

    @Test
    fun classesAreJoinedWithTheirCode() = app {
        login("anna")
        click("Schule")
        await("Berufskolleg Lerninsel")
        await("Noch keiner Klasse zugeordnet.")
        // An unknown code is refused and left in the field, while a valid code assigns the class.
        type("Zugangscode der Klasse", "XYZ")
        click("Klasse beitreten")
        await("Zugangscode nicht gefunden.")
        assertTrue(shows("XYZ"))
        type("Zugangscode der Klasse", "FI22A")
        click("Klasse beitreten")
        await("Klasse zugeordnet.")
        click("Aktualisieren")
        await("FI-22a · Jahr 2")
        await("SQL wiederholen · offen")
    }

    @Test
    fun finishedAssignmentCountsOnTheBoardsThatAreChosen() = app { store ->
        server.accounts[1].apply { classes += "c1"; preferences.put("team_board", 1).put("team_class", "c1") }
        signIn(store, "anna")
        runBlocking { store.api("self_class", JSONObject().put("code", "FI22A")) }
        click("Schule")
        click("Aufgabe öffnen")
        // Both answers are right, so the assignment gives 20 points.
        listOf("SELECT", "Weiter", "WHERE", "Weiter").forEach { click(it) }
        await("Geschafft: 20 Punkte")
        click("Schließen")
        await("SQL wiederholen · bearbeitet")
        assertFalse(shows("1. anna · 10 Punkte"))
        (0..2).forEach { onAllNodes(isToggleable())[it].performScrollTo().performClick() }
        click("Auswählen · FI-22a")
        click("Einstellungen speichern")
        await("Ranglisteneinstellungen gespeichert.")
        click("Aktualisieren")
        // The class board lists two members: the account that joined and the one placed in c1
        // above. The account's own 10 points appear on two boards.
        await("1. FI-22a · 5.0 Punkte (2 Mitglieder)")
        assertEquals(2, onAllNodes(hasText("1. anna · 10 Punkte")).fetchSemanticsNodes().size)
    }

    @Test
    fun feedbackIsSentWithItsLessonOrQueuedWhileOffline() = app { store ->
        login("anna")
        click("Schule")
        click("Inhalt / App melden")
        sendFeedback("Die App hilft mir.", "Vielen Dank!")
        closeDialog()
        click("Aktualisieren")
        await("Die App hilft mir.")

        click("Lernen")
        click("SQL-Grundlagen")
        click("Inhalt melden")
        // Text typed in the lesson report dialog is still there after the dialog is closed and
        // reopened.
        type("Deine Rückmeldung", "Frage 2 ist unklar.")
        closeDialog()
        click("Inhalt melden")
        await("Frage 2 ist unklar.")
        sendFeedback("Frage 2 ist unklar.", "Vielen Dank!")
        // The report sent from the quiz carries the lesson's id.
        assertEquals("j2-db", server.accounts[0].feedback.last().getString("lesson_id"))
        closeDialog()
        click("Schließen")

        // The port is kept so a new server can later listen on the same address.
        val port = server.url.substringAfterLast(":").toInt()
        server.stop()
        click("Schule")
        click("Inhalt / App melden")
        // With the server stopped, the report goes to the outbox and the school tab counts it as
        // unconfirmed.
        sendFeedback("Offline geschrieben.", "Gespeichert. Es wird erneut versucht")
        closeDialog()
        await("1 Meldungen / Abschlüsse noch nicht bestätigt.", substring = true)
        server = SchoolServer(port)
        click("Profil")
        // Logging in again delivers the queued report and leaves the outbox empty.
        click("Abmelden")
        login("anna")
        click("Schule")
        await("Offline geschrieben.")
        assertEquals(0, JSONArray(store.prefs.getString("school_outbox", "[]")).length())
    }

    @Test
    fun sharedOwnLessonShowsAsBetaQuestion() = app { store ->
        login("anna")
        store.saveOwn(ownLesson("mine"))
        click("Lernen")
        click("Frage mit anderen prüfen")
        click("Mit anderen Nutzer:innen prüfen")
        await("Als Betafrage geteilt.", substring = true)
        click("Schule")
        click("Betafragen laden")
        await("Betafrage · 0 / 0 positiv", substring = true)
    }

    @Test
    fun reviewerAnswersAndVotes() = app { store ->
        annaSharesHerLesson(store)
        signIn(store, "ben")
        click("Schule")
        click("Betafragen laden")
        await("1 Fragen für dich verfügbar")
        click("Eine Frage prüfen")
        // A reviewer answers the shared question wrongly, sees the vote counts, and votes that it
        // fits. The author then sees one of one positive.
        click("Nein")
        click("Antwort prüfen")
        await("0 von 0 positiv · MD 0 · mD 1")
        click("Passt")
        await("0 Fragen für dich verfügbar")
        signIn(store, "anna")
        click("Lernen")
        click("Schule")
        click("Betafragen laden")
        await("Betafrage · 1 / 1 positiv", substring = true)
    }

    @Test
    fun cardBetaQuestionIsCheckedWithoutAPick() = app { store ->
        annaSharesHerLesson(store, ownLesson("mine", choice("mine-q").put("type", "card")))
        signIn(store, "ben")
        click("Schule")
        click("Betafragen laden")
        click("Eine Frage prüfen")
        click("Antwort prüfen")
        await("0 von 0 positiv · MD 0 · mD 0")
    }

    @Test
    fun correctionComesOnlineAfterTwoConfirmations() = app { store ->
        annaSharesHerLesson(store)
        // Three negative votes mark the question as needing revision. Sharing again submits the
        // correction, which one account confirms through the API and another through the UI.
        listOf("ben", "cem", "dana").forEach {
            signIn(store, it)
            runBlocking { store.api("peer-vote", JSONObject().put("id", "mine:mine-q").put("good", false)) }
        }
        signIn(store, "anna")
        click("Schule")
        click("Betafragen laden")
        await("Überarbeitung nötig · 0 / 3 positiv", substring = true)
        share(store)
        signIn(store, "emil")
        runBlocking { store.api("peer-check-correction", JSONObject().put("id", "mine:mine-q")) }
        signIn(store, "fiona")
        click("Lernen")
        click("Schule")
        click("Betafragen laden")
        click("Eine Frage prüfen")
        click("Ja")
        click("Antwort prüfen")
        click("Auch einen Korrekturvorschlag weitergeben")
        await("Die überarbeitete Frage kam in den allgemeinen Katalog.", substring = true)
    }

    @Test
    fun outboxDrainsInOrderAndKeepsTheFailedItemAndThoseAfterIt() {
        val store = Store(RuntimeEnvironment.getApplication())
        signIn(store, "anna")
        // put with a null value leaves the key out, so the second item has no message. The refresh
        // fails at that item: the first is delivered, and the failed item and the one after it
        // stay queued in order.
        listOf("eins", null, "drei").forEachIndexed { index, message ->
            store.queue("feedback", JSONObject().put("request_id", "r$index").put("category", "idea").put("message", message))
        }
        assertTrue(runBlocking { runCatching { store.schoolRefresh() } }.isFailure)
        assertEquals(listOf("eins"), server.accounts[0].feedback.map { it.getString("message") })
        val left = JSONArray(store.prefs.getString("school_outbox", "[]")).objects()
        assertEquals(listOf("r1", "r2"), left.map { it.getJSONObject("payload").getString("request_id") })
    }

    @Test
    fun refreshForASwitchedServerStoresNothing() {
        val store = Store(RuntimeEnvironment.getApplication())
        signIn(store, "anna")
        val prefs = store.prefs
        // A school refresh whose server changed mid-request stores no school data.
        switchServerDuring(store) { schoolRefresh() }
        assertFalse(prefs.contains("school"))
    }
}
