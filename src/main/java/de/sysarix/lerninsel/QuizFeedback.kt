/*
 * Shows feedback after a quiz answer: the correct option for a missed choice question, or
 * self-rating buttons for an ungraded card that record it in answers, add the store's score to
 * points and mark it graded.
 */
package de.sysarix.lerninsel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun ColumnScope.QuizFeedback(
    q: Question,
    correct: MutableState<Boolean>,
    graded: MutableState<Boolean>,
    answers: JSONObject,
    store: Store,
    points: MutableIntState
) {
    // Assumes q.answer is a valid index into q.options.
    if (q.type == "choice" && !correct.value) Text("Passende Antwort: ${q.options[q.answer]}", fontWeight = FontWeight.Bold)
    if (q.type == "card" && !graded.value) {
        Text("Wie sicher warst du? Diese Einschätzung erfolgt durch dich.")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both buttons put -1 under q.id, and only the boolean passed to store.answer differs;
            // setting graded hides this row after one tap.
            OutlinedButton({ answers.put(q.id, -1); points.intValue += store.answer(q, false); graded.value = true }) { Text("Nein üben") }
            Button({ answers.put(q.id, -1); points.intValue += store.answer(q, true); graded.value = true }) { Text("Sitzt") }
        }
    }
}
