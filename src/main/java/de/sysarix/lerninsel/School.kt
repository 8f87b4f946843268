/*
 * Keeps a cached school snapshot and an outbox of pending school actions in the store's
 * preferences, and draws the school screen and feedback dialog from them. Actions are added to the
 * outbox by queue. schoolRefresh then sends them one at a time, removing each after its call
 * returns, and finally replaces the cached snapshot with a fresh "school" response. SchoolScreen
 * reads the snapshot through schoolData, keyed to a revision counter that every refresh or server
 * call bumps so the cache is read again. A refresh stops early if the account or server changes
 * midway, so results are not stored under the wrong account.
 */
package de.sysarix.lerninsel

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Returns an empty object when nothing is cached, so callers read it with opt getters and fall
 * back to defaults.
 */
fun Store.schoolData(): JSONObject =
    JSONObject(prefs.getString("school", "{}") ?: "{}")

/**
 * Each entry is stored as {action, payload}. schoolRefresh removes entries by the payload's
 * request_id, so every queued payload must carry one.
 */
fun Store.queue(action: String, data: JSONObject) {
    val queue = JSONArray(prefs.getString("school_outbox", "[]") ?: "[]")
    queue.put(JSONObject().put("action", action).put("payload", data))
    prefs.edit().putString("school_outbox", queue.toString()).apply()
}

/**
 * Captures the account and server at the start and checks them again before each send and store,
 * because the awaited calls can outlast a login switch.
 */
suspend fun Store.schoolRefresh() {
    val activeAccount = accountId
    val activeServer = baseUrl

    // Erst die Warteschlange abarbeiten, dann den Schulstand laden; bei Konto- oder Serverwechsel abbrechen.
    val remaining = JSONArray(prefs.getString("school_outbox", "[]") ?: "[]").objects()
    for (item in remaining) {
        if (accountId != activeAccount || baseUrl != activeServer) return
        // If this call throws, the exception leaves the loop and propagates. This item and all
        // later ones stay in the outbox for the next refresh.
        api(item.getString("action"), item.getJSONObject("payload"))
        val id = item.getJSONObject("payload").getString("request_id")
        // Re-reads the outbox instead of reusing remaining, so entries queued while the call was
        // running are kept. Every entry with the sent request_id is dropped: for example, [A, B,
        // C] becomes [B, C] after A is sent.
        val rest = JSONArray(prefs.getString("school_outbox", "[]") ?: "[]").objects()
            .filter { it.getJSONObject("payload").getString("request_id") != id }
        prefs.edit().putString("school_outbox", JSONArray(rest).toString()).apply()
    }
    // Checked again after the loop because the last send may have taken long enough for the
    // account or server to change.
    if (accountId != activeAccount || baseUrl != activeServer) return
    val snapshot = api("school")
    // The snapshot call is awaited, so the check is repeated before the result is written to the
    // cache.
    if (accountId == activeAccount && baseUrl == activeServer) {
        prefs.edit().putString("school", snapshot.toString()).apply()
    }
}

@Composable
fun FeedbackDialog(store: Store, lessonId: String = "", onClose: () -> Unit) {
    // The draft is stored per lesson, so each lesson keeps its own unsent text. Calls without a
    // lesson share one key.
    val draftKey = "feedback_draft_$lessonId"
    var message by remember {
        mutableStateOf(store.prefs.getString(draftKey, "") ?: "")
    }
    // Feedback tied to a lesson starts in the "content" category; general feedback starts as
    // "idea".
    var category by remember { mutableStateOf(if (lessonId.isBlank()) "idea" else "content") }
    var status by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // While a send is running, dismissing is ignored so the result status can still be shown.
    AlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        title = { Text("Inhalt und App melden") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (!store.loggedIn) {
                    Text("Bitte im Profil anmelden. Dein Text bleibt als Entwurf auf diesem Gerät.")
                }
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    listOf(
                        "content" to "Inhalt",
                        "bug" to "Fehler",
                        "idea" to "Idee",
                        "other" to "Sonstiges",
                    ).forEach { (id, label) ->
                        FilterChip(
                            selected = category == id,
                            onClick = { category = id },
                            label = { Text(label) },
                        )
                    }
                }
                // Input is cut to 2000 characters, so pasting 2500 keeps the first 2000. The draft
                // is saved on every change, so it survives closing the dialog or being logged out.
                OutlinedTextField(
                    value = message,
                    onValueChange = {
                        message = it.take(2000)
                        store.prefs.edit().putString(draftKey, message).apply()
                    },
                    label = { Text("Deine Rückmeldung") },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp, max = 220.dp),
                )
                Text(
                    "Empfänger: Schuladministration; bei Klassenaufgaben zusätzlich die zuständige Lehrkraft. Gesendet werden Konto, Nachricht, App-Version und Aufgabenbezug. Keine Bilder oder Scan-Texte.",
                    style = MaterialTheme.typography.bodySmall,
                )
                if (lessonId.isNotBlank()) {
                    Text("Aufgabenbezug: $lessonId", style = MaterialTheme.typography.bodySmall)
                }
                if (status.isNotBlank()) Text(status)
            }
        },
        confirmButton = {
            Button(
                enabled = !busy && store.loggedIn && message.isNotBlank(),
                onClick = {
                    busy = true
                    val payload = JSONObject()
                        .put("request_id", UUID.randomUUID().toString())
                        .put("category", category)
                        .put("message", message)
                        .put("lesson_id", lessonId)
                        .put("context", "Android 0.6.0")
                    store.queue("feedback", payload)
                    store.prefs.edit().remove(draftKey).apply()
                    message = ""
                    scope.launch {
                        // The payload is queued and its draft deleted before this runs. If the
                        // refresh fails, the feedback stays in the outbox for a later refresh.
                        // Success means the whole outbox was sent and the snapshot reloaded.
                        val sent = runCatching { store.schoolRefresh() }
                        status = if (sent.isSuccess) {
                            "Vielen Dank! Deine Rückmeldung wurde gezielt an Schule und zuständige Lehrkraft (bei Klassenaufgaben) bestätigt."
                        } else {
                            "Gespeichert. Es wird erneut versucht, sobald ein Konto mit Serverzugang verfügbar ist."
                        }
                        // The dialog stays open after sending; only the status text and the
                        // re-enabled buttons change.
                        busy = false
                    }
                },
            ) { Text("Feedback senden") }
        },
        dismissButton = {
            TextButton(onClick = onClose, enabled = !busy) { Text("Schließen") }
        },
    )
}

@Composable
fun SchoolScreen(store: Store, onLesson: (Lesson) -> Unit) {
    // Bumping this counter re-reads the cached snapshot and resets every state remembered with it
    // as a key.
    var revision by remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    var showFeedback by remember { mutableStateOf(false) }
    var classCode by remember { mutableStateOf("") }
    // Reads the cache only; fresh data arrives through schoolRefresh followed by revision++.
    val data = remember(revision) { store.schoolData() }
    val prefs = data.optJSONObject("preferences") ?: JSONObject()
    val alias = store.username
    // A missing or zero flag shows as unchecked. Because these states are keyed to revision, any
    // refresh discards unsaved checkbox changes.
    var boardOptIn by remember(revision) { mutableStateOf(prefs.optInt("class_board") == 1) }
    var schoolBoard by remember(revision) { mutableStateOf(prefs.optInt("school_board") == 1) }
    var teamBoard by remember(revision) { mutableStateOf(prefs.optInt("team_board") == 1) }
    // A JSON null or a missing team_class becomes "", which matches no class chip.
    var teamClass by remember(revision) { mutableStateOf(if (prefs.isNull("team_class")) "" else prefs.getString("team_class")) }
    val activeAccount = store.accountId
    // Runs on first composition and again whenever the account id changes.
    LaunchedEffect(activeAccount) {
        if (!store.loggedIn) return@LaunchedEffect
        runCatching { store.schoolRefresh() }
            .onFailure { status = "Offline: letzter gespeicherter Stand." }
        // Bumped even after a failure, so the screen still re-reads whatever snapshot is cached.
        revision++
    }

    if (showFeedback) FeedbackDialog(store) { showFeedback = false }
    Text(data.optString("school_name", "Meine Schule"), style = MaterialTheme.typography.headlineLarge)
    // The school name header is drawn before this check, so logged-out users still see it above
    // the login hint.
    if (!store.loggedIn) {
        Panel("Gemeinsam lernen", "Melde dich im Profil mit dem Zugang deiner Schule an.")
        return
    }

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(enabled = !busy, onClick = {
            busy = true
            scope.launch {
                // Shows the exception message on failure. Entries that were not sent remain
                // counted in pendingSync below.
                status = runCatching { store.schoolRefresh() }
                    .fold({ "Aktualisiert." }, { "Offline / offen: ${it.message}" })
                busy = false
                revision++
            }
        }) { Text("Aktualisieren") }
        OutlinedButton(onClick = { showFeedback = true }) { Text("Inhalt / App melden") }
    }
    if (status.isNotBlank()) Text(status)

    // Read directly from preferences on each recomposition, so the count is not tied to revision.
    val pendingSync = JSONArray(store.prefs.getString("school_outbox", "[]") ?: "[]").length()
    if (pendingSync > 0) Text("$pendingSync Meldungen / Abschlüsse noch nicht bestätigt. Erneut aktualisieren, sobald du online bist.")

    Panel("Meine Klassen") {
        val classes = data.optJSONArray("classes")?.objects().orEmpty()
        classes.forEach { Text("${it.getString("name")} · Jahr ${it.getInt("year")}") }
        if (classes.isEmpty()) Text("Noch keiner Klasse zugeordnet.")
        OutlinedTextField(classCode, { classCode = it }, Modifier.fillMaxWidth(), label = { Text("Zugangscode der Klasse") })
        Button(enabled = !busy && classCode.isNotBlank(), onClick = {
            busy = true
            scope.launch {
                status = runCatching {
                    // The code is cleared only when the call returns. A thrown error skips the
                    // clearing and keeps the text for another try.
                    store.api("self_class", JSONObject().put("code", classCode)); classCode = ""; "Klasse zugeordnet."
                }.getOrElse { it.message ?: "Zugangscode nicht gefunden." }
                busy = false; revision++
            }
        }) { Text("Klasse beitreten") }
    }

    Panel("Aufgaben meiner Klassen", "Bearbeitungsstatus wird nach einem vollständigen Durchlauf synchronisiert.") {
        val assignments = data.optJSONArray("assignments")?.objects().orEmpty()
        if (assignments.isEmpty()) Text("Noch keine Aufgaben zugewiesen.")
        assignments.forEach { assignment ->
            Text(assignment.getString("title") + if (assignment.isNull("completed_at")) " · offen" else " · bearbeitet")
            // The due date is shown only when it is present and not blank.
            if (!assignment.isNull("due_at") && assignment.getString("due_at").isNotBlank()) Text("Fällig: ${assignment.getString("due_at")}")
            // Matches the assignment against locally available lessons. If none matches, the
            // button stays disabled instead of opening anything.
            val lesson = store.lessons().firstOrNull { it.id == assignment.getString("lesson_id") }
            Button(enabled = lesson != null, onClick = { lesson?.let(onLesson) }) { Text(if (lesson == null) "Aufgabe offline nicht verfügbar" else "Aufgabe öffnen") }
        }
    }

    Panel("Deine Ranglistenteilnahme", "Freiwillig und unabhängig von Lern-XP. Du kannst jede Ansicht einzeln ausschalten.") {
        Text("Im Leaderboard: $alias")
        Row { Checkbox(boardOptIn, { boardOptIn = it }); Text("Klasseninterne Rangliste") }
        Row { Checkbox(schoolBoard, { schoolBoard = it }); Text("Schulweite Rangliste") }
        Row { Checkbox(teamBoard, { teamBoard = it }); Text("Klasse gegen Klasse") }
        // Selecting a chip only changes local state. Nothing reaches the server until the save
        // button is pressed.
        data.optJSONArray("classes")?.objects().orEmpty().forEach { c ->
            FilterChip(selected = teamClass == c.getString("id"), onClick = { teamClass = c.getString("id") }, label = {
                Text("${if (teamClass == c.getString("id")) "Ausgewählt" else "Auswählen"} · ${c.getString("name")}")
            })
        }
        Text("Teamwechsel gelten ab der nächsten Runde. Ausschalten entfernt deinen Teambeitrag sofort; erneutes Einschalten zählt ab der nächsten Runde.", style = MaterialTheme.typography.bodySmall)
        // Needs a non-blank alias. All four settings are sent together, with team_class as "" when
        // no class is chosen.
        Button(enabled = !busy && alias.isNotBlank(), onClick = {
            busy = true
            scope.launch {
                status = runCatching {
                    store.api("self_preferences", JSONObject()
                        .put("class_board", if (boardOptIn) 1 else 0)
                        .put("school_board", if (schoolBoard) 1 else 0)
                        .put("team_board", if (teamBoard) 1 else 0)
                        .put("team_class", teamClass)
                        )
                    "Ranglisteneinstellungen gespeichert."
                }.getOrElse { it.message ?: "Speichern nicht möglich." }
                busy = false; revision++
            }
        }) { Text("Einstellungen speichern") }
    }

    val round = data.optJSONObject("round")
    // Falls back to the placeholder title only when there is no round object. A round without a
    // title shows an empty heading.
    Panel(round?.optString("title") ?: "Noch keine laufende Lernrunde", "10 Punkte pro vollständig richtigem Aufgabenblock, höchstens 50 am Tag. Offline zählt der Zeitpunkt der Serverbestätigung. Gleiche Punktzahl = gleicher Rang.") {
        // Pool entries are parsed into lessons only on click, so a malformed entry fails when
        // tapped, not while the list is drawn.
        data.optJSONArray("pool")?.objects().orEmpty().forEach { lesson ->
            Button(onClick = { onLesson(parseLesson(lesson)) }, modifier = Modifier.fillMaxWidth()) {
                Text("${lesson.getString("title")} · ${lesson.getString("subjectname")}")
            }
        }
    }

    data.optJSONArray("class_boards")?.objects().orEmpty().forEach { board ->
        Panel("Klasse · ${board.getString("name")}") {
            val rows = board.optJSONArray("rows")?.objects().orEmpty()
            if (rows.isEmpty()) Text("Noch keine Einträge.")
            // Points are truncated to whole numbers, so 12.7 shows as 12.
            rows.forEach { row -> Text("${row.getInt("rank")}. ${row.getString("name")} · ${row.getDouble("points").toInt()} Punkte") }
        }
    }
    Panel("Klasse gegen Klasse", "Durchschnitt je Teammitglied, inklusive inaktiver Mitglieder.") {
        val rows = data.optJSONArray("teams")?.objects().orEmpty()
        if (rows.isEmpty()) Text("Noch keine Teams mit ausreichender Teilnehmerzahl.")
        // Team points are shown as the raw double, for example 12.5, because they are averages per
        // member.
        rows.forEach { row -> Text("${row.getInt("rank")}. ${row.getString("name")} · ${row.getDouble("points")} Punkte (${row.getInt("members")} Mitglieder)") }
    }
    Panel("Schulweite Rangliste") {
        val rows = data.optJSONArray("school_board")?.objects().orEmpty()
        if (rows.isEmpty()) Text("Noch keine Einträge.")
        rows.forEach { row -> Text("${row.getInt("rank")}. ${row.getString("name")} · ${row.getDouble("points").toInt()} Punkte") }
    }
    Panel("Mein Feedback") {
        // Each ticket shows its status, its message and every reply, separated by a divider.
        data.optJSONArray("feedback")?.objects().orEmpty().forEach { ticket ->
            Text(ticket.getString("status"), style = MaterialTheme.typography.titleMedium)
            Text(ticket.getString("message"))
            ticket.optJSONArray("replies")?.objects().orEmpty().forEach { reply -> Text("Antwort: ${reply.getString("message")}") }
            HorizontalDivider()
        }
        OutlinedButton(onClick = { showFeedback = true }) { Text("Neue Rückmeldung senden") }
    }
}
