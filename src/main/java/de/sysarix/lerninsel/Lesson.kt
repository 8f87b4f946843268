/*
 * Holds one lesson's descriptive text and its questions as an immutable value.
 */
package de.sysarix.lerninsel

/**
 * Equality and hashing compare every property, including the questions list.
 */
data class Lesson(
    val id: String, val year: Int, val field: Int, val topic: String,
    val title: String, val summary: String, val source: String,
    val questions: List<Question>
)
