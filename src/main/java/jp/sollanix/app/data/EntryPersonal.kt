/*
 * Immutable per-entry user data; dates and learning state are kept as plain strings.
 */
package jp.sollanix.app.data

data class EntryPersonal(
    val favorite: Boolean,
    val noteMarkdown: String,
    val learningState: String,
    val intervalDays: Int,
    val dueDate: String,
    val viewCount: Int,
    val lastReadAt: String,
)
