/*
 * One word entry for daily study, with its kind, status and reason held as plain strings.
 */
package jp.sollanix.app.data

data class DailyStudyItem(
    val kind: String,
    val status: String,
    val reason: String,
    val entry: WordEntry
)
