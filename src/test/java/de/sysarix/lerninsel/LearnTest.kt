/*
 * Checks the learning tab end to end: the year filter, scoring, card rating, own lessons and the
 * source list.
 */
package de.sysarix.lerninsel

import androidx.compose.ui.test.ExperimentalTestApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class LearnTest : ScreenTest() {
    @Test
    fun yearChoiceShowsThatYearsLessonsUnderTheirFields() = app { store ->
        click("Jahr 1")
        await("Lernfeld 2 · Hardware")
        assertTrue(shows("IP-Adressen") && shows("Speicher") && !shows("SQL-Grundlagen"))
        assertEquals(1, store.year)
        // Answering the year-1 lesson's question correctly gives 10 XP and shows it as learned,
        // not due.
        click("Speicher")
        click("RAM")
        click("Weiter")
        click("Schließen")
        await("Level 1 · 10 XP · heute 10")
        assertTrue(shows("Jahr 1") && shows("0 fällig · 1 gelernt · 0 sicher"))
    }

    @Test
    fun choiceQuestionsShowTheExpectedAnswerAndCountPoints() = app { store ->
        click("SQL-Grundlagen")
        // A wrong first pick shows the expected answer, and the right second pick earns the only
        // 10 points.
        click("INSERT")
        await("Passende Antwort: SELECT")
        assertTrue(shows("Leider falsch.") && shows("SELECT liest Datensätze."))
        click("Weiter")
        click("WHERE")
        await("Richtig!")
        click("Weiter")
        await("Geschafft: 10 Punkte")
        assertEquals(10, store.xp)
    }

    @Test
    fun flashCardIsRatedOnce() = app { store ->
        click("Verschlüsselung")
        click("Lösung zeigen")
        await("Symmetrisch: ein gemeinsamer Schlüssel. Asymmetrisch: öffentlicher und privater Schlüssel.")
        click("Sitzt")
        // After the card is rated once, the other rating button is gone.
        assertFalse(shows("Nein üben"))
        click("Weiter")
        await("Geschafft: 10 Punkte")
        assertTrue(store.learned(store.lessons().first { it.id == "j2-sec" }.questions[0]))
    }

    @Test
    fun ownLessonsAreCheckedSavedAndDeleted() = app { store ->
        listOf("{kein json", ownLesson("x", choice("q", "Ja")).toString()).forEach {
            type("Lektion (JSON)", it)
            click("Lektion speichern")
            await("Ungültige Lektion: nichts gespeichert.")
        }
        assertEquals(0, store.own().length())
        type("Lektion (JSON)", ownLesson("mine").toString())
        click("Lektion speichern")
        await("Lektion gespeichert.")
        // The saved lesson's title appears twice: as a lesson button under its field for year 2,
        // and in the own-lessons list.
        assertEquals(2, onAllNodes(androidx.compose.ui.test.hasText("Eigene Lektion mine", substring = true)).fetchSemanticsNodes().size)
        click("Löschen")
        waitUntil { !shows("Eigene Lektion mine", substring = true) }
        assertEquals(0, store.own().length())
    }

    @Test
    fun sourcesListTheirTitlesAndReportAMissingBrowser() = app {
        click("Quellen einblenden")
        await("BSI IT-Grundschutz-Kompendium")
        // The test expects the source click to report that no browser can open it.
        click("RFC 791: Internet Protocol")
        await("Kein Browser zum Öffnen verfügbar.")
    }
}
