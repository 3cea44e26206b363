/*
 * Adapts a per-entry content-type function to an index-based lookup over the given list.
 */
package jp.sollanix.app.ui

import jp.sollanix.app.data.WordEntry

internal class WordsItemContentType(
    private val contentType: (WordEntry) -> Any?,
    private val items: List<WordEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
