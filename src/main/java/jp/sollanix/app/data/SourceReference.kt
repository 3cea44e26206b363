/*
 * A cited source with its id, title, URL, platform, author and notes.
 */
package jp.sollanix.app.data

data class SourceReference(
    val id: Long,
    val title: String,
    val url: String,
    val platform: String,
    val author: String,
    val notes: String,
)
