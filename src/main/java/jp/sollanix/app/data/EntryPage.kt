/*
 * Immutable value holding one page of WordEntry items with total, page number and more-flag.
 */
package jp.sollanix.app.data

data class EntryPage(
    val entries: List<WordEntry>,
    val total: Int,
    val page: Int,
    val hasMore: Boolean,
)
