/*
 * One page of word entries, with the total count, view and a more-pages flag.
 */
package jp.sollanix.app.data

data class PersonalEntryList(
    val view: String,
    val total: Int,
    val page: Int,
    val hasMore: Boolean,
    val entries: List<WordEntry>,
)
