/*
 * Holds the JSON builders the other tests use for own lessons and choice questions. It also tests
 * the Store's catalog loading, lesson validation, own-lesson bookkeeping and answer scheduling
 * against a fresh Robolectric application.
 */
package de.sysarix.lerninsel

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Builds a year 2, field 3 lesson. With no questions given, it gets one choice question whose id
 * is the lesson id plus -q.
 */
fun ownLesson(id: String, vararg questions: JSONObject = arrayOf(choice("$id-q"))): JSONObject = JSONObject()
    .put("id", id).put("year", 2).put("field", 3).put("topic", "Eigenes").put("title", "Eigene Lektion $id")
    .put("summary", "").put("source", "").put("questions", JSONArray(questions.toList()))

/**
 * A choice question with the options Ja and Nein by default and the first option as the answer.
 */
fun choice(id: String, vararg options: String = arrayOf("Ja", "Nein"), answer: Int = 0): JSONObject = JSONObject()
    .put("id", id).put("type", "choice").put("prompt", "Frage $id?").put("options", JSONArray(options.toList()))
    .put("answer", answer).put("explanation", "Weil es so ist.")

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val store = Store(RuntimeEnvironment.getApplication())

    @Test
    fun shippedCatalogLoadsWhole() {
        // The store's loaded lessons and fields must match the counts in the shipped asset.
        val shipped = JSONObject(RuntimeEnvironment.getApplication().assets.open("catalog.json").bufferedReader().readText())
        assertEquals(shipped.getJSONArray("lessons").length(), store.lessons().size)
        assertEquals(shipped.getJSONArray("fields").length(), store.fields().size)
    }

    @Test
    fun parseLessonRejectsInvalidLessons() {
        parseLesson(ownLesson("ok"))
        // Each variant breaks one rule: an unknown type, an answer index past the options, a
        // single option, a repeated question id, year 5, field 0, or no questions. The lesson id
        // is the assertion message, to show which variant passed.
        listOf(
            ownLesson("type", choice("q").put("type", "info")),
            ownLesson("answer", choice("q", answer = 2)),
            ownLesson("one-option", choice("q", "Ja")),
            ownLesson("duplicate", choice("q"), choice("q")),
            ownLesson("year").put("year", 5),
            ownLesson("field").put("field", 0),
            ownLesson("empty").put("questions", JSONArray()),
        ).forEach { lesson -> assertTrue(lesson.getString("id"), runCatching { parseLesson(lesson) }.isFailure) }
    }

    @Test
    fun unreadableStoredCatalogFallsBackToTheShippedOne() {
        // A stored catalog that cannot be parsed is ignored, which leaves the four shipped
        // lessons.
        store.prefs.edit().putString("catalog", "{kaputt").apply()
        assertEquals(4, store.lessons().size)
    }

    @Test
    fun ownLessonAndAnswersKeepTheirOwnKeys() {
        store.saveOwn(ownLesson("mine"))
        val question = store.lessons().first { it.id == "mine" }.questions[0]
        // An own lesson adds a fifth lesson and its answer earns XP. Deleting it records the id
        // among the deletions.
        assertEquals(10, store.answer(question, true))
        assertEquals(10, store.xp)
        assertEquals(5, store.lessons().size)
        store.deleteOwn("mine")
        assertEquals(4, store.lessons().size)
        assertEquals("mine", store.deleted().getString(0))
    }

    @Test
    fun dueTimesFollowTheAnswerAndXpCountsOncePerDay() {
        val (right, wrong) = store.lessons().first { it.id == "j2-db" }.questions
        val before = System.currentTimeMillis()
        // The first correct answer earns 10 XP. Repeating it that day and giving a wrong answer
        // both earn 0.
        assertEquals(10, store.answer(right, true))
        assertEquals(0, store.answer(right, true))
        assertEquals(0, store.answer(wrong, false))
        assertEquals(10, store.xp)
        assertFalse(store.due(right) || store.due(wrong))
        val progress = store.progress()
        // A correct answer is due again after one day (86,400,000 ms) and a wrong one after ten
        // minutes (600,000 ms). Each range allows a minute of slack for test runtime.
        assertTrue(progress.getJSONObject(right.id).getLong("due") - before in 86_400_000L..86_460_000L)
        assertTrue(progress.getJSONObject(wrong.id).getLong("due") - before in 600_000L..660_000L)
        assertTrue(store.learned(right) && !store.secure(right))
        // Moving the wrong answer's due time back to the start of the test makes it due.
        progress.getJSONObject(wrong.id).put("due", before)
        store.prefs.edit().putString("progress", progress.toString()).apply()
        assertTrue(store.due(wrong))
    }
}
