/*
 * Describes one audio clip by its id, title, URL and MIME type.
 */
package jp.sollanix.app.data

data class OriginalAudioClip(
    val id: Long,
    val title: String,
    val url: String,
    val mimeType: String,
)
