/*
 * Immutable named group with a slug; description defaults empty, count zero.
 */
package jp.sollanix.app.data

data class TaxonomyItem(
    val id: Long,
    val name: String,
    val slug: String,
    val description: String = "",
    val entryCount: Int = 0
)
