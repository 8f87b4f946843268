/*
 * Shows a collapsible panel of reading sources parsed once from the bundled sources.json asset;
 * each entry's title becomes a button that opens its url through the platform URI handler, and a
 * failed open shows a message under the panel.
 */
package de.sysarix.lerninsel

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalUriHandler
import org.json.JSONArray

@Composable
fun SourceLibrary(store: Store) {
    var expanded by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    val uri = LocalUriHandler.current
    // Parsed only on first composition; each element needs string "title" and "url" keys, or
    // getJSONObject/getString throw while composing.
    val sources = remember {
        JSONArray(store.context.assets.open("sources.json").bufferedReader().use { it.readText() })
    }

    Panel(
        "Quellen & Lesestoff",
        "Grundlagenpaket 0.6.1 · 44 Lektionen · 162 Aufgaben",
    ) {
        Text(
            "Eigene Lernfragen mit Fachreferenzen und zehn zusätzlichen Unterrichtslektionen. " +
                "Die Quellen stehen jeweils an der Lektion. Die schulische Freigabe steht aus. " +
                "Die Zuordnung zu Ausbildungsjahren ist anpassbar."
        )

        TextButton(onClick = { expanded = !expanded }) {
            Text(if (expanded) "Quellen ausblenden" else "Quellen einblenden")
        }

        if (expanded) {
            Text("Externe Seiten benötigen Internet. Ihre Inhalte und Nutzungsrechte liegen beim jeweiligen Anbieter.")

            for (index in 0 until sources.length()) {
                val source = sources.getJSONObject(index)
                // openUri throws when nothing can handle the link; runCatching turns that into the
                // error text, which nothing here clears again.
                TextButton(
                    onClick = {
                        runCatching { uri.openUri(source.getString("url")) }
                            .onFailure { error = "Kein Browser zum Öffnen verfügbar." }
                    }
                ) {
                    Text(source.getString("title"))
                }
            }
        }

        // An empty string means no error has happened yet.
        if (error.isNotEmpty()) {
            Text(error)
        }
    }
}
