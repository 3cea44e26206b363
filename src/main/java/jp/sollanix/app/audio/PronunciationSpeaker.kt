/*
 * Streams audio from a server through one MediaPlayer at a time. It plays either speech built from
 * a trimmed text request or an original clip by URL, and posts state changes and errors to the
 * main thread. Each start releases the previous player, bumps the generation counter and prepares
 * asynchronously. Completion, playback errors and setup exceptions all go through finish, which
 * ignores players already replaced.
 */
package jp.sollanix.app.audio

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import java.net.URLEncoder

internal class PronunciationSpeaker(
    baseUrl: String,
    private val onStateChanged: (SpeechPlaybackState) -> Unit,
    private val onPlaybackError: () -> Unit
) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val baseUrl = baseUrl.trimEnd('/')
    private var player: MediaPlayer? = null

    // Bumped on every start/stop so callbacks from a superseded player are ignored.
    private var generation = 0L

    init {
        // Ready is posted at construction, so listeners get a state before any playback call.
        updateState(SpeechPlaybackState.Ready)
    }

    /**
     * Returns false without touching the current player only when the trimmed text is empty;
     * otherwise it returns true even if setup then fails, and that failure arrives through
     * onPlaybackError.
     */
    fun speak(input: SpeechRequest): Boolean {
        val request = input.copy(
            text = input.text.trim(),
            chineseTerm = input.chineseTerm.trim()
        )
        if (request.text.isEmpty()) return false

        // No Ready is posted here because Speaking is posted right after.
        stopPlayer(notify = false)
        // The prepared listener compares against this captured value, so a stale preparation never
        // starts.
        val requestGeneration = ++generation
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        updateState(SpeechPlaybackState.Speaking(request))
        try {
            mediaPlayer.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            mediaPlayer.setDataSource(speechUrl(request))
            mediaPlayer.setOnPreparedListener { prepared ->
                if (player === prepared && generation == requestGeneration) prepared.start()
            }
            mediaPlayer.setOnCompletionListener { completed -> finish(completed, failed = false) }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            mediaPlayer.setOnErrorListener { failed, _, _ ->
                finish(failed, failed = true)
                true
            }
            mediaPlayer.prepareAsync()
        } catch (_: Exception) {
            // A setup failure releases this player and posts Ready and then the error callback.
            finish(mediaPlayer, failed = true)
        }
        return true
    }

    fun playOriginal(clipId: Long, url: String): Boolean {
        // Clip ids must be positive and the URL non-blank.
        if (clipId <= 0 || url.isBlank()) return false
        stopPlayer(notify = false)
        val requestGeneration = ++generation
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        updateState(SpeechPlaybackState.PlayingOriginal(clipId))
        // Absolute http(s) URLs are used as given; others resolve against baseUrl, e.g.
        // "/clips/7.mp3" becomes "$baseUrl/clips/7.mp3".
        val resolvedUrl = if (url.startsWith("http://") || url.startsWith("https://")) {
            url
        } else {
            "$baseUrl/${url.trimStart('/')}"
        }
        try {
            mediaPlayer.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            mediaPlayer.setDataSource(resolvedUrl)
            mediaPlayer.setOnPreparedListener { prepared ->
                if (player === prepared && generation == requestGeneration) prepared.start()
            }
            mediaPlayer.setOnCompletionListener { completed -> finish(completed, failed = false) }
            mediaPlayer.setOnErrorListener { failed, _, _ ->
                finish(failed, failed = true)
                true
            }
            mediaPlayer.prepareAsync()
        } catch (_: Exception) {
            finish(mediaPlayer, failed = true)
        }
        return true
    }

    fun stop() {
        generation += 1
        stopPlayer(notify = true)
    }

    /**
     * Same as stop but posts no Ready state.
     */
    fun shutdown() {
        generation += 1
        stopPlayer(notify = false)
    }

    private fun speechUrl(request: SpeechRequest): String {
        val language = URLEncoder.encode(request.language.languageTag, Charsets.UTF_8.name())
        val input = URLEncoder.encode(request.text, Charsets.UTF_8.name())
        // zh_term is added only for Japanese requests with a non-blank term; every value is
        // URL-encoded as UTF-8.
        val term = if (request.language == SpeechLanguage.Japanese && request.chineseTerm.isNotBlank()) {
            URLEncoder.encode(request.chineseTerm, Charsets.UTF_8.name())
        } else {
            null
        }
        return if (term == null) {
            "$baseUrl/api/v1/speech?lang=$language&text=$input"
        } else {
            "$baseUrl/api/v1/speech?lang=$language&text=$input&zh_term=$term"
        }
    }

    private fun finish(finishedPlayer: MediaPlayer, failed: Boolean) {
        // The identity check drops callbacks from players already released or replaced.
        if (player !== finishedPlayer) return
        player = null
        // Reset failures are ignored so release still runs.
        runCatching { finishedPlayer.reset() }
        finishedPlayer.release()
        updateState(SpeechPlaybackState.Ready)
        if (failed) mainHandler.post { onPlaybackError() }
    }

    private fun stopPlayer(notify: Boolean) {
        val active = player
        player = null
        active?.let {
            // Stop failures are ignored so release always runs.
            runCatching { it.stop() }
            it.release()
        }
        if (notify) updateState(SpeechPlaybackState.Ready)
    }

    private fun updateState(state: SpeechPlaybackState) {
        // Posting keeps every listener call on the main thread, in the order the states were
        // posted.
        mainHandler.post { onStateChanged(state) }
    }
}
