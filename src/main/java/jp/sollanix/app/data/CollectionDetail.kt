/*
 * A named collection together with the full list of its word entries.
 */
package jp.sollanix.app.data

data class CollectionDetail(val id: Long, val name: String, val entries: List<WordEntry>)
