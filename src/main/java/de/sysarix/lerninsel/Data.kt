/*
 * Builds a Lesson from its JSON object by mapping each question entry to a Question, then checking
 * question count, id uniqueness and year/field ranges; org.json getters also throw JSONException
 * on missing or mistyped keys.
 */
package de.sysarix.lerninsel

import org.json.JSONArray
import org.json.JSONObject

fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

/** Strenge Prüfung: ungültige Lerndateien führen zu einer IllegalArgumentException. */
fun parseLesson(o: JSONObject): Lesson {
    val qs = o.getJSONArray("questions").objects().map { q ->
        val a = q.getJSONArray("options")
        val t = q.getString("type")
        require(t == "choice" || t == "card")
        // This is read for cards too, so every question needs an integer answer.
        val ans = q.getInt("answer")
        // Cards skip the option checks, but a choice question needs 2 to 6 options with answer as
        // an index into them; for example, 3 options allow answers 0 to 2.
        require(t == "card" || (a.length() >= 2 && a.length() <= 6 && ans in 0 until a.length()))
        Question(q.getString("id"), t, q.getString("prompt"),
            (0 until a.length()).map { a.getString(it) }, ans, q.getString("explanation"),
            q.optString("source").trim())
    }
    require(qs.isNotEmpty() && qs.size <= 30)
    require(qs.map { it.id }.distinct().size == qs.size)
    require(o.getInt("year") in 1..4 && o.getInt("field") in 1..6)
    return Lesson(o.getString("id"),
        o.getInt("year"),
        o.getInt("field"),
        o.getString("topic"), o.getString("title"), o.getString("summary"),
        o.getString("source"), qs)
}
