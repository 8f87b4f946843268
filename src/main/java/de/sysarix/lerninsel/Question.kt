package de.sysarix.lerninsel

/** Frage. `type`: "choice" (Multiple Choice) oder "card".
 *  `source` ist optional und standardmäßig leer. */
data class Question(
    val id: String,
    val type: String,
    val prompt: String,
    val options: List<String>,
    val answer: Int,
    val explanation: String,
    val source: String = "",
)
