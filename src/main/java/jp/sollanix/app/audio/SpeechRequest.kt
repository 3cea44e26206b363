/*
 * Input for speak; chineseTerm defaults to empty and is sent only for Japanese.
 */
package jp.sollanix.app.audio

internal data class SpeechRequest(
    val text: String,
    val language: SpeechLanguage,
    val chineseTerm: String = ""
)
