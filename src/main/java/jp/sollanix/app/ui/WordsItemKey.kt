/*
 * Maps each list index to its entry's key via the supplied function.
 */
package jp.sollanix.app.ui

import jp.sollanix.app.data.WordEntry

internal class WordsItemKey(
    private val key: (WordEntry) -> Any,
    private val items: List<WordEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
