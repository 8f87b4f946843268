/*
 * Lets a logged-in user send a lesson's question into peer review and review other users' beta
 * questions in a dialog. ShareBeta asks for confirmation before handing the work to
 * shareBetaQuestion. PeerReviewPanel fetches a list with the peer-list call and opens the first
 * listed question in BetaQuestion. In that dialog the steps run in a fixed order: a peer-answer
 * call must return a result before the vote buttons and the optional correction request appear,
 * and a successful vote closes the dialog and reloads the panel's list. Each composable keeps its
 * own busy and msg state, and busy disables the buttons that would start another request.
 */
package de.sysarix.lerninsel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun ShareBeta(store: Store, lesson: Lesson) {
    var confirm by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    if (store.loggedIn) {
        OutlinedButton(onClick = { confirm = true }, enabled = !busy) { Text("Frage mit anderen prüfen") }
    }
    if (msg.isNotBlank()) Text(msg)
    // confirm is cleared and busy set in the same click, so the dialog closes and the button is
    // disabled at once; shareBetaQuestion receives setters for msg and busy so it can report back.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            confirmButton = {
                TextButton(onClick = {
                    confirm = false
                    busy = true
                    scope.launch { shareBetaQuestion(store, lesson, { msg = it }, { busy = it }) }
                }) { Text("Mit anderen Nutzer:innen prüfen") }
            },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text("Abbrechen") } },
            title = { Text("Als Betafrage teilen?") },
            text = { Text("Die Frage erscheint zuerst als Betafrage. Mindestens fünf verschiedene Personen müssen sie bewerten, 80 Prozent positiv sein und zwei Personen müssen den Text bei Bedarf korrigieren.") }
        )
    }
}

@Composable
fun PeerReviewPanel(store: Store) {
    // Nothing is fetched on first display; data stays null, and the list below stays hidden, until
    // load() succeeds.
    if (!store.loggedIn) return
    var data by remember { mutableStateOf<JSONObject?>(null) }
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf("") }
    var open by remember { mutableStateOf<JSONObject?>(null) }
    val scope = rememberCoroutineScope()
    // Used by the load button and by a successful vote in BetaQuestion. A success clears any old
    // message, while a failure keeps the last loaded data on screen.
    fun load() {
        busy = true
        scope.launch {
            // A response that is not a JSON object makes api throw and is reported through the same
            // message as a network failure.
            runCatching { store.api("peer-list") }
                .onSuccess { data = it; msg = "" }
                .onFailure { msg = it.message ?: "Betafragen nicht erreichbar" }
            busy = false
        }
    }
    Panel("Gemeinsam Fragen prüfen", "Betafragen sind noch nicht Teil des allgemeinen Katalogs. Mindestens 5 verschiedene Bewertende und 80 % Zustimmung sind nötig. Bei 3 negativen Bewertungen wird die Frage zur Überarbeitung zurückgestellt.") {
        OutlinedButton(onClick = { load() }, enabled = !busy) { Text(if (busy) "Lädt …" else "Betafragen laden") }
        if (msg.isNotBlank()) Text(msg)
        data?.let { p ->
            val questions = p.getJSONArray("questions").objects()
            Text("${questions.size} Fragen für dich verfügbar")
            questions.firstOrNull()?.let { first -> Button(onClick = { open = first }) { Text("Eine Frage prüfen") } }
            p.getJSONArray("own").objects().forEach { q ->
                val status = when (q.getString("status")) { "approved" -> "Im allgemeinen Katalog"; "revision" -> "Überarbeitung nötig"; "hidden" -> "Zurückgezogen"; else -> "Betafrage" }
                Text("$status · ${q.getInt("positive")} / ${q.getInt("total")} positiv\n${q.getString("prompt")}", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
    // Keying by id gives each question its own remembered pick, result and message, so a different
    // question opened after a reload starts empty. Später only clears open, while a successful
    // vote also reloads.
    open?.let { item ->
        key(item.getString("id")) {
            BetaQuestion(store, item, { open = null }) { open = null; load() }
        }
    }
}

/**
 * pick is -1 until an option is chosen. A non-null result switches the dialog from the answering
 * step to the scoring and voting step.
 */
@Composable
private fun BetaQuestion(store: Store, item: JSONObject, close: () -> Unit, changed: () -> Unit) {
    val q = item.getJSONObject("question")
    var pick by remember { mutableIntStateOf(-1) }
    var result by remember { mutableStateOf<JSONObject?>(null) }
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Voting is reachable only once result is set. On success, changed() in PeerReviewPanel closes
    // this dialog and reloads the list.
    fun vote(good: Boolean) {
        busy = true
        scope.launch {
            runCatching { store.api("peer-vote", JSONObject().put("id", item.getString("id")).put("good", good)) }
                .onSuccess { changed() }
                .onFailure { msg = it.message ?: "Bewertung nicht gespeichert" }
            busy = false
        }
    }
    // Neither dismissing nor Später works while busy, so the dialog cannot close while a request
    // is running.
    AlertDialog(
        onDismissRequest = { if (!busy) close() },
        confirmButton = { TextButton(onClick = close, enabled = !busy) { Text("Später") } },
        title = { Text("Betafrage · ${item.getString("title")}") },
        text = {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                item { QuestionHeader(q) }
                if (result == null) {
                    if (q.getString("type") == "choice") {
                        items(q.getJSONArray("options").length()) { index -> ChoiceOption(busy, { pick = it }, q, index) }
                    } else item { Text("Bitte prüfe Frage und Lösung.") }
                    item {
                        // Card questions have no options, so they can be checked without a pick;
                        // pick then stays -1 and is sent as the answer.
                        val ready = q.getString("type") == "card" || pick >= 0
                        Button(onClick = {
                            busy = true
                            scope.launch {
                                // For a choice question, ready guarantees the index sent here is 0
                                // or more.
                                runCatching { store.api("peer-answer", JSONObject().put("id", item.getString("id")).put("answer", pick)) }
                                    .onSuccess { result = it }
                                    .onFailure { msg = it.message ?: "Antwort nicht geprüft" }
                                busy = false
                            }
                        }, enabled = !busy && ready) { Text("Antwort prüfen") }
                    }
                } else item {
                    // Every response stored in result must contain a score object with positive,
                    // total, major and minor, plus a correction flag, because getJSONObject,
                    // getInt and getBoolean throw when these are missing. came_online is read with
                    // optBoolean and counts as false when absent.
                    val score = result!!.getJSONObject("score")
                    Text(if (result!!.optBoolean("came_online")) "Diese Frage wurde gerade freigegeben." else "Danke. Beispielteam prüft zusammen mit anderen Nutzer:innen.")
                    Text("${score.getInt("positive")} von ${score.getInt("total")} positiv · MD ${score.getInt("major")} · mD ${score.getInt("minor")}")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = { vote(true) }, enabled = !busy) { Text("Passt") }
                        OutlinedButton(onClick = { vote(false) }, enabled = !busy) { Text("Problem melden") }
                    }
                    if (result!!.getBoolean("correction")) {
                        Text("Eine überarbeitete Version reicht Beispielteam für zwei weitere unabhängige Prüfungen in den Betabereich ein. Der allgemeine Katalog bleibt unverändert, bis beide Prüfungen diese Version bestätigen.", style = MaterialTheme.typography.bodySmall)
                        OutlinedButton(onClick = {
                            busy = true
                            scope.launch {
                                // On success this response replaces result, so the score line and
                                // the correction block redraw from it. Here came_online is read
                                // with getBoolean, so it must be present.
                                runCatching { store.api("peer-check-correction", JSONObject().put("id", item.getString("id"))) }
                                    .onSuccess { result = it; msg = if (it.getBoolean("came_online")) "Zwei unabhängige positive Prüfungen wurden bestätigt. Die überarbeitete Frage kam in den allgemeinen Katalog." else "Der Korrekturvorschlag wurde weitergegeben. Weitere Bewertungen bestimmen sein Ergebnis." }
                                    .onFailure { msg = it.message ?: "Korrekturvorschlag nicht versendet" }
                                busy = false
                            }
                        }, enabled = !busy) { Text(if (busy) "Wird weitergebeben …" else "Auch einen Korrekturvorschlag weitergeben") }
                    }
                }
                // One message line serves all three requests in this dialog, so a later failure
                // overwrites an earlier message.
                item { if (msg.isNotBlank()) Text(msg) }
            }
        }
    )
}
