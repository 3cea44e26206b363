package jp.sollanix.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

/** The 学ぶ tab. */
class LearnTest : AppTest() {
    private fun openLearn() {
        signIn()
        click("学ぶ")
        waitFor("今日 0/3")
    }

    @Test
    fun startsReviewsAndSkipsTodaysItems() {
        openLearn()
        waitFor("新しいことば")
        click("始める")
        waitFor("学習中 1")
        click("できた")
        for (text in listOf("今日 1/3", "今日の復習 1", "今週の復習 1", "連続 1 日", "完了")) waitFor(text)
        click("スキップ", 1)
        waitFor("スキップ")
        click("更新")
        waitFor("今日 1/3")
    }

    @Test
    fun savesTheDailyLimits() {
        openLearn()
        type("新しいことば", "1")
        click("上限を保存")
        waitFor("今日 0/1")
        relaunch()
        click("学ぶ")
        waitFor("今日 0/1")
    }

    /** Opens each word from the word book, which records it in the history. */
    private fun view(words: List<String>, nextPage: Boolean = false) {
        click("ことば帖")
        if (nextPage) click("もっと見る")
        for (word in words) {
            click(word)
            waitFor("わたしの記録")
            click("戻る")
        }
        click("学ぶ")
        click("更新")
    }

    @Test
    fun pagesThroughAnOwnList() {
        signIn()
        view(WORDS.take(6), nextPage = true)
        click("履歴 6")
        waitFor("6 件")
        compose.onNodeWithText("你好").assertDoesNotExist()
        click("もっと見る")
        waitFor("你好")
        click("戻る")
        click("お気に入り 0")
        waitFor("0 件")
    }

    @Test
    fun deletesOneWordFromTheHistoryAndClearsIt() {
        signIn()
        view(WORDS.take(2))
        click("履歴 2")
        click("削除")
        waitFor("1 件")
        compose.onNodeWithText("谢谢").assertDoesNotExist()
        click("履歴をすべて消す")
        waitFor("0 件")
        click("戻る")
        click("更新")
        waitFor("履歴 0")
    }

    @Test
    fun createsOpensEmptiesAndDeletesACollection() {
        openLearn()
        type("新しいコレクション", "旅行")
        click("作成")
        click("旅行 (0)")
        waitFor("コレクションを削除")
        click("戻る")
        click("ことば帖")
        click("朋友")
        click("「旅行」に追加 (0)")
        waitFor("「旅行」に追加 (1)")
        click("戻る")
        click("学ぶ")
        click("一覧を更新")
        click("旅行 (1)")
        waitFor("友だち")
        click("外す")
        waitGone("友だち")
        click("コレクションを削除")
        waitGone("旅行 (0)")
    }

    @Test
    fun answersQuizzesInEachModeRightAndWrong() {
        openLearn()
        // The first item is the first new word, 你好.
        click("クイズ")
        waitFor("この意味のことばは？")
        click("你好")
        waitFor("正解！")
        click("閉じる")
        click("開く")
        click("文クイズ")
        waitFor("＿＿，我叫梅。")
        click(WORDS.first { it != "你好" && compose.onAllNodes(hasText(it) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() })
        waitFor("答え: 你好 こんにちは")
        click("閉じる")
        click("正誤クイズ")
        waitFor("この意味で合っていますか？")
        // Answers wrongly whichever meaning is shown.
        val shownIsRight = compose.onAllNodes(hasText("こんにちは")).fetchSemanticsNodes().isNotEmpty()
        click(if (shownIsRight) "いいえ" else "はい")
        waitFor("不正解…")
        click("閉じる")
        click("戻る")
        for (text in listOf("正解 1", "不正解 2", "苦手 1")) waitFor(text)
    }
}
