package jp.sollanix.app.data

/** ドリルの1問。 */
data class QuizQuestion(
    val mode: String,
    val entry: WordEntry,
    val shownEntryId: Long,
    val shownMeaning: String,
    val sentence: String,
    val options: List<WordEntry>,
)
