/*
 * Speech languages; languageTag is sent URL-encoded as the lang query parameter.
 */
package jp.sollanix.app.audio

internal enum class SpeechLanguage(val languageTag: String) {
    Chinese(""),
    Japanese("")
}
