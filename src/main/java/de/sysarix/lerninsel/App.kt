/*
 * Builds the whole Compose interface around one shared Store. App switches between three tabs, and
 * when a lesson is picked it replaces the tab content with Quiz until that is closed. Learn lists
 * the catalog by year and field and manages own JSON lessons. Quiz steps through a lesson's
 * questions and records each answer through the store. Profile handles login, sync, logout,
 * password change and reset. Screens read store values while composing and keep their own revision
 * counters, bumped after each change they make, so Compose reads the store again.
 */
package de.sysarix.lerninsel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

@Composable
fun App(store: Store) {
    // Selected tab index: 0 is learn, 1 is school, anything else is profile. Picking a tab also
    // drops an open lesson so the tab content shows again.
    var tab by remember { mutableIntStateOf(0) }
    // Lesson shown in Quiz. While it is non-null it overrides whatever tab is selected, and Quiz's
    // close callback sets it back to null.
    var lesson by remember { mutableStateOf<Lesson?>(null) }
    Surface(Modifier.fillMaxSize()) {
        Column {
            TabRow(tab) {
                listOf("Lernen", "Schule", "Profil").forEachIndexed { index, title ->
                    Tab(tab == index, { tab = index; lesson = null }, text = { Text(title) })
                }
            }
            Column(
                Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Copied into a local val because a delegated var cannot be smart-cast, and the
                // null check below must narrow it to Lesson before it is passed to Quiz.
                val open = lesson
                when {
                    open != null -> Quiz(store, open) { lesson = null }
                    tab == 0 -> Learn(store) { lesson = it }
                    // The school tab lets SchoolScreen open a lesson through the same lesson
                    // state, and stacks PeerReviewPanel under it.
                    tab == 1 -> { SchoolScreen(store) { lesson = it }; PeerReviewPanel(store) }
                    else -> Profile(store)
                }
            }
        }
    }
}

@Composable
fun Panel(title: String, subtitle: String = "", content: @Composable ColumnScope.() -> Unit = {}) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            if (subtitle.isNotBlank()) Text(subtitle, style = MaterialTheme.typography.bodySmall)
            content()
        }
    }
}

@Composable
fun QuestionHeader(q: JSONObject) {
    Text(q.getString("prompt"), style = MaterialTheme.typography.titleMedium)
}

@Composable
fun ChoiceOption(busy: Boolean, onPick: (Int) -> Unit, q: JSONObject, index: Int) {
    OutlinedButton(onClick = { onPick(index) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
        Text(q.getJSONArray("options").getString(index))
    }
}

/**
 * Sends every question of lesson to the peer-share endpoint and reports the outcome through
 * message, using the exception's text when it has one. busy(false) runs after either outcome, so a
 * caller that set busy before launching gets it cleared. No-op lambdas are enough when no UI is
 * attached.
 */
suspend fun shareBetaQuestion(store: Store, lesson: Lesson, message: (String) -> Unit, busy: (Boolean) -> Unit) {
    // Each question is rebuilt as JSON from its id, type, prompt, options, answer index and
    // explanation.
    val questions = lesson.questions.map {
        JSONObject().put("id", it.id).put("type", it.type).put("prompt", it.prompt)
            .put("options", JSONArray(it.options)).put("answer", it.answer).put("explanation", it.explanation)
    }
    runCatching {
        store.api("peer-share", JSONObject().put("lesson_id", lesson.id).put("title", lesson.title).put("questions", JSONArray(questions)))
    }
        .onSuccess { message("Als Betafrage geteilt. Andere Nutzer:innen prüfen sie jetzt.") }
        .onFailure { message(it.message ?: "Teilen fehlgeschlagen") }
    busy(false)
}

@Composable
fun Learn(store: Store, onLesson: (Lesson) -> Unit) {
    // Local copy of the store's year. The chips write both copies, and the lesson filter below
    // reads this one.
    var year by remember { mutableIntStateOf(store.year) }
    // Bumped after saving or deleting an own lesson. It keys the lessons remember, so the list is
    // loaded from the store again.
    var revision by remember { mutableIntStateOf(0) }
    var json by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    val lessons = remember(revision) { store.lessons() }
    // Maps a field number to its title and is loaded once. Fields missing from the map fall back
    // to a numbered label below.
    val fields = remember { store.fields() }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        (1..4).forEach { y -> FilterChip(year == y, { store.year = y; year = y }, { Text("Jahr $y") }) }
    }
    Text("Level ${store.level} · ${store.xp} XP · heute ${store.todayXp()}")
    // Keeps only lessons of the chosen year, grouped by field number and sorted ascending by it,
    // so field 2 comes before field 3 whatever the catalog order.
    lessons.filter { it.year == year }.groupBy { it.field }.toSortedMap().forEach { (field, list) ->
        Panel(fields[field] ?: "Lernfeld $field") {
            list.forEach { lesson ->
                Button(onClick = { onLesson(lesson) }, modifier = Modifier.fillMaxWidth()) {
                    Text(lesson.title)
                }
                // Counts this lesson's questions the store reports as due, learned and secure.
                // After one correct answer on a one-question lesson this reads 0 due, 1 learned, 0
                // secure.
                Text("${lesson.questions.count(store::due)} fällig · ${lesson.questions.count(store::learned)} gelernt · ${lesson.questions.count(store::secure)} sicher")
            }
        }
    }
    Panel("Eigene Lektionen", "Eine Lektion als JSON einfügen und speichern.") {
        OutlinedTextField(json, { json = it }, Modifier.fillMaxWidth(), label = { Text("Lektion (JSON)") })
        // Enabled only for non-blank input. Malformed JSON throws in the JSONObject constructor,
        // and a lesson the store refuses throws in saveOwn. Both end in the failure text and keep
        // the input for editing. Success clears the input and bumps revision.
        Button(enabled = json.isNotBlank(), onClick = {
            message = runCatching { store.saveOwn(JSONObject(json)) }
                .fold({ json = ""; revision++; "Lektion gespeichert." }, { "Ungültige Lektion: nichts gespeichert." })
        }) { Text("Lektion speichern") }
        if (message.isNotBlank()) Text(message)
        // Own lessons are read again on every recomposition. Entries that parseLesson rejects are
        // skipped rather than breaking the list.
        store.own().objects().mapNotNull { runCatching { parseLesson(it) }.getOrNull() }.forEach { lesson ->
            Text("${lesson.title} · Jahr ${lesson.year}", style = MaterialTheme.typography.titleMedium)
            // Bumping revision makes the catalog list above drop the lesson too.
            OutlinedButton(onClick = { store.deleteOwn(lesson.id); revision++ }) { Text("Löschen") }
            ShareBeta(store, lesson)
        }
        // The quota line appears only when the stored quota has a limit. The used count falls back
        // to 0 when it is missing.
        val quota = store.quota()
        if (quota.has("limit")) Text("Geteilt: ${quota.optInt("used")} von ${quota.getInt("limit")} Lektionen")
    }
    SourceLibrary(store)
}

@Composable
fun ColumnScope.Quiz(store: Store, lesson: Lesson, onClose: () -> Unit) {
    // Position in lesson.questions. Stepping past the last question switches to the summary
    // branch.
    var index by remember { mutableIntStateOf(0) }
    // shown means the answer part of the current question is visible. feedback means the report
    // dialog is open.
    var shown by remember { mutableStateOf(false) }
    var feedback by remember { mutableStateOf(false) }
    // Kept as state holders rather than delegated vars because QuizFeedback receives the same
    // objects and may change them.
    val points = remember { mutableIntStateOf(0) }
    val correct = remember { mutableStateOf(false) }
    val graded = remember { mutableStateOf(false) }
    // Maps question id to the picked option index and is sent with the completion request. It is
    // remembered so it survives recomposition.
    val answers = remember { JSONObject() }
    Text(lesson.title, style = MaterialTheme.typography.headlineSmall)
    val q = lesson.questions.getOrNull(index)
    if (q == null) {
        Text("Geschafft: ${points.intValue} Punkte")
        // Keyed on the lesson id, so one completion request with a fresh request_id is queued when
        // the summary first appears, not on every recomposition. Nothing is queued while logged
        // out.
        LaunchedEffect(lesson.id) {
            if (store.loggedIn) store.queue("complete", JSONObject()
                .put("request_id", UUID.randomUUID().toString()).put("lesson_id", lesson.id).put("answers", answers))
        }
    } else {
        Text("Frage ${index + 1} von ${lesson.questions.size}")
        Text(q.prompt, style = MaterialTheme.typography.titleMedium)
        // Option buttons disappear once an answer is shown, so each question is scored only once.
        if (!shown && q.type == "choice") q.options.forEachIndexed { option, text ->
            OutlinedButton(onClick = {
                answers.put(q.id, option)
                correct.value = option == q.answer
                points.intValue += store.answer(q, correct.value)
                graded.value = true
                shown = true
            }, modifier = Modifier.fillMaxWidth()) { Text(text) }
        }
        // Cards have no pick: this only reveals the answer and leaves graded false.
        if (!shown && q.type == "card") Button(onClick = { shown = true }) { Text("Lösung zeigen") }
        if (shown) {
            if (q.type == "choice") Text(if (correct.value) "Richtig!" else "Leider falsch.")
            QuizFeedback(q, correct, graded, answers, store, points)
            Text(q.explanation)
            if (q.source.isNotBlank()) Text("Quelle: ${q.source}", style = MaterialTheme.typography.bodySmall)
            // Weiter appears only when graded is true, and for cards only QuizFeedback can set it.
            // The click resets shown and graded for the next question. correct is simply
            // overwritten by the next pick.
            if (graded.value) Button(onClick = { index++; shown = false; graded.value = false }) { Text("Weiter") }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { feedback = true }) { Text("Inhalt melden") }
        Button(onClick = onClose) { Text("Schließen") }
    }
    // FeedbackDialog gets the lesson id and clears the flag when it is dismissed.
    if (feedback) FeedbackDialog(store, lesson.id) { feedback = false }
}

@Composable
fun Profile(store: Store) {
    // Bumped through onChange after login, logout, sync, password change or reset, so loggedIn
    // below is read from the store again.
    var revision by remember { mutableIntStateOf(0) }
    // message lives outside both branches, so its text, such as the login result, stays visible
    // after the form switches.
    val message = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val onChange: () -> Unit = { revision++ }
    // Cached per revision, so a change in the store's login state shows only after onChange runs.
    val loggedIn = remember(revision) { store.loggedIn }
    if (!loggedIn) {
        // Prefilled with the store's base URL, or with only the HTTPS scheme when none is set.
        var server by remember { mutableStateOf(store.baseUrl.ifBlank { "https://" }) }
        var name by remember { mutableStateOf("") }
        var password by remember { mutableStateOf("") }
        OutlinedTextField(server, { server = it }, Modifier.fillMaxWidth(), label = { Text("Serveradresse") })
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Benutzername") })
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Passwort") },
            visualTransformation = PasswordVisualTransformation())
        // busy disables the button until the coroutine ends. A failed login shows the exception's
        // text, such as the address or password error. Success clears only the password. onChange
        // runs in both cases.
        Button(enabled = !busy.value, onClick = {
            busy.value = true
            scope.launch {
                message.value = runCatching { store.login(server, name, password) }
                    .fold({ password = ""; "Angemeldet." }, { it.message ?: "Anmeldung fehlgeschlagen" })
                busy.value = false
                onChange()
            }
        }) { Text("Anmelden") }
    } else {
        val oldPassword = remember { mutableStateOf("") }
        val newPassword = remember { mutableStateOf("") }
        Text("Angemeldet als ${store.username}", style = MaterialTheme.typography.titleLarge)
        Text(store.syncMessage)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each action sets busy before launching and hands busy, message and onChange to its
            // helper.
            Button(enabled = !busy.value, onClick = { busy.value = true; scope.launch { syncProfile(store, message, busy, onChange) } }) { Text("Synchronisieren") }
            OutlinedButton(enabled = !busy.value, onClick = { busy.value = true; scope.launch { logoutProfile(store, message, busy, onChange) } }) { Text("Abmelden") }
        }
        OutlinedTextField(oldPassword.value, { oldPassword.value = it }, Modifier.fillMaxWidth(), label = { Text("Altes Passwort") },
            visualTransformation = PasswordVisualTransformation())
        OutlinedTextField(newPassword.value, { newPassword.value = it }, Modifier.fillMaxWidth(), label = { Text("Neues Passwort") },
            visualTransformation = PasswordVisualTransformation())
        // The fields are passed as holders so changePassword works on the same values the user
        // edits. A rejected old password leaves the new one in its field.
        Button(enabled = !busy.value, onClick = {
            busy.value = true
            scope.launch { changePassword(store, oldPassword, newPassword, message, busy, onChange) }
        }) { Text("Passwort ändern") }
        // Resets learning progress at once and is not blocked by busy. Own lessons stay, as the
        // tests check.
        OutlinedButton(onClick = { store.clearLearning(); message.value = "Lernstand zurückgesetzt."; onChange() }) { Text("Lernstand zurücksetzen") }
    }
    if (message.value.isNotBlank()) Text(message.value)
}
