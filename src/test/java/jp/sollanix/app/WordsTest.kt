/*
 * Signs in, then checks today's word, the word book's search, tag chips and paging, and an open
 * word with its related word. Each test drives the screens through text clicks and waits and
 * counts clickable rows.
 */
package jp.sollanix.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import java.time.LocalDate
import org.junit.Test

/** Today's word, the word book, an open word. */
class WordsTest : AppTest() {
    @Test
    fun showsTodaysWordPickedByTheDateAndRefreshesIt() {
        signIn()
        // The stand-in picks the word by the date's ordinal (Python's date.toordinal()).
        val expected = WORDS[((LocalDate.now().toEpochDay() + 719_163) % WORDS.size).toInt()]
        waitFor(expected)
        click("更新")
        // The date is unchanged, so a refresh must show the same word.
        waitFor(expected)
        click(expected)
        waitFor("わたしの記録")
    }

    @Test
    fun searchesFiltersAndLoadsTheNextPage() {
        signIn()
        click("ことば帖")
        waitFor("12 件")
        rowsWith("こんにちは").assertCountEquals(1)
        // This word is only on a later page, so it is absent until more are loaded.
        rowsWith("列車、汽車").assertCountEquals(0)
        click("もっと見る")
        waitFor("列車、汽車")
        type("検索", "ありがとう")
        click("探す")
        waitFor("1 件")
        rowsWith("谢谢").assertCountEquals(1)
        // Clears the search so that only the tag chips filter the list.
        type("検索", "")
        click("旅行")
        waitFor("4 件")
        click("#基本")
        waitFor("0 件")
        // A second click on 旅行 takes the count from 0 to 5, so the chips toggle.
        click("旅行")
        waitFor("5 件")
        rowsWith("高兴").assertCountEquals(1)
    }

    @Test
    fun opensAWordWithItsPartsAndARelatedWord() {
        signIn()
        click("ことば帖")
        click("你好")
        waitFor("你好，我叫梅。")
        for (part in listOf("自己紹介の前に。", "はじめての中国語 第1課", "▶ 你好（ネイティブ音声）", "閲覧 1 回")) {
            waitFor(part)
        }
        click("谢谢")
        waitFor("ありがとう")
        // The related word replaces the open one, so the earlier example sentence disappears.
        compose.onNodeWithText("你好，我叫梅。").assertDoesNotExist()
        click("戻る")
        waitFor("12 件")
    }

    /**
     * Counts only clickable nodes with the text, which are the list rows and not labels or fields.
     */
    private fun rowsWith(text: String) = compose.onAllNodes(hasText(text) and hasClickAction())
}
