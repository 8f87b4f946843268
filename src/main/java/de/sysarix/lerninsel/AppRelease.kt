/*
 * Immutable value grouping a release's code, name, url, sha, size and notes.
 */
package de.sysarix.lerninsel

data class AppRelease(
    val code: Int,
    val name: String,
    val url: String,
    val sha: String,
    val size: Long,
    val notes: String,
)
