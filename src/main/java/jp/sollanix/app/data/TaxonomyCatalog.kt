/*
 * Category and tag lists, both empty by default when not supplied.
 */
package jp.sollanix.app.data

data class TaxonomyCatalog(
    val categories: List<TaxonomyItem> = emptyList(),
    val tags: List<TaxonomyItem> = emptyList(),
)
