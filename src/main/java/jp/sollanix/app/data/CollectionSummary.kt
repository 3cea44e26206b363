/*
 * Collection listing that has an entry count and a creation-time string instead of the entries.
 */
package jp.sollanix.app.data

data class CollectionSummary(val id: Long, val name: String, val entryCount: Int, val createdAt: String)
