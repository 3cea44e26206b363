/*
 * Immutable word record holding simplified and traditional forms, pinyin, a Japanese gloss and its
 * category, with tags as TaxonomyItem values; optional text fields default to empty.
 */
package jp.sollanix.app.data

data class WordEntry(
    val id: Long,
    val magicId: String,
    val simplified: String,
    val traditional: String,
    val pinyin: String,
    val japaneseGloss: String,
    val excerpt: String,
    val aliases: String = "",
    val bodyMarkdown: String = "",
    val scene: String = "",
    val categoryName: String,
    val categorySlug: String,
    val tags: List<TaxonomyItem> = emptyList()
)
