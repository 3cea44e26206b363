/*
 * States posted to onStateChanged; PronunciationSpeaker emits only Ready, Speaking and
 * PlayingOriginal, never Initializing or Unavailable.
 */
package jp.sollanix.app.audio

internal sealed interface SpeechPlaybackState {
    data object Initializing : SpeechPlaybackState
    data object Ready : SpeechPlaybackState
    data object Unavailable : SpeechPlaybackState
    data class Speaking(val request: SpeechRequest) : SpeechPlaybackState
    data class PlayingOriginal(val clipId: Long) : SpeechPlaybackState
}
