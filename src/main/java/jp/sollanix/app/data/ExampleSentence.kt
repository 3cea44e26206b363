/*
 * Immutable value for one example sentence: a Long id plus six string fields.
 */
package jp.sollanix.app.data

data class ExampleSentence(
    val id: Long,
    val chinese: String,
    val japanese: String,
    val pinyin: String,
    val focusText: String,
    val usageNote: String,
    val sourceUrl: String,
)
