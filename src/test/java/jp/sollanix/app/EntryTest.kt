package jp.sollanix.app

import java.net.URL
import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Acting on an open word, hearing it. */
class EntryTest : AppTest() {
    @Test
    fun favouritesNotesLearnsAndCollectsAWord() {
        signIn()
        click("学ぶ")
        type("新しいコレクション", "旅行の準備")
        click("作成")
        waitFor("旅行の準備 (0)")
        click("ことば帖")
        click("谢谢")
        click("お気に入りに追加")
        click("お気に入りから外す")
        click("お気に入りに追加")
        type("メモ", "お礼のことば")
        click("メモを保存")
        click("学習中にする")
        waitFor("学習状態 learning")
        click("「旅行の準備」に追加 (0)")
        waitFor("「旅行の準備」に追加 (1)")
        click("戻る")
        click("学ぶ")
        click("更新")
        click("一覧を更新")
        for (text in listOf("お気に入り 1", "メモ 1", "学習中 1", "旅行の準備 (1)")) waitFor(text)
    }

    @Test
    fun speaksTheWordAndItsGlossPlaysAClipAndStops() {
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        signIn()
        click("ことば帖")
        click("你好")
        val base = System.getProperty("biyori.server.url")
        fun encode(text: String) = URLEncoder.encode(text, "UTF-8")
        val chinese = "$base/api/v1/speech?lang=&text=${encode("你好")}"
        val japanese = "$base/api/v1/speech?lang=&text=${encode("こんにちは")}&zh_term=${encode("你好")}"
        val clip = "$base/media/clips/1.wav"
        for (url in listOf(chinese, japanese, clip)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(60_000, 0))
        }
        click("中国語で聞く")
        waitFor("再生中: 你好")
        assertEquals(DataSource.toDataSource(chinese), players.last().dataSource)
        click("日本語で聞く")
        waitFor("再生中: こんにちは")
        assertEquals(DataSource.toDataSource(japanese), players.last().dataSource)
        click("▶ 你好（ネイティブ音声）")
        waitFor("元ネタ音声を再生中")
        assertEquals(DataSource.toDataSource(clip), players.last().dataSource)
        click("停止")
        waitGone("元ネタ音声を再生中")
        // The stand-in answers each of these addresses with a WAV file.
        for (url in listOf(chinese, japanese, clip)) {
            assertEquals("RIFF", URL(url).openStream().use { String(it.readNBytes(4)) })
        }
    }
}
