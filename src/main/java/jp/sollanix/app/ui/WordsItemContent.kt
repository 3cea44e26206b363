/*
 * Renders one word entry of a lazy list as a clickable list item followed by a horizontally padded
 * divider. The entry is looked up by index in the captured list, and its headline, overline and
 * supporting text come from the matching composables for that entry.
 */
package jp.sollanix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import jp.sollanix.app.data.WordEntry

internal class WordsItemContent(
    private val items: List<WordEntry>,
    private val onOpenEntry: (WordEntry) -> Unit,
    private val horizontalPadding: Dp,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]

        ListItem(
            headlineContent = { WordEntryHeadline(entry) },
            modifier = Modifier.clickable(onClick = remember(onOpenEntry, entry) {
                WordEntryClick(
                    onOpenEntry,
                    entry
                )
            }),
            overlineContent = { WordEntryOverline(entry) },
            supportingContent = { WordEntrySupporting(entry) },
        )

        HorizontalDivider(modifier = Modifier.padding(horizontal = horizontalPadding))
    }
}
