/*
 * Shows one dictionary entry from state.entryDetail and the actions the user can take on it.
 * EntryDetailScreen adds the back button and a placeholder while the detail loads.
 * EntryDetailContent lays out the word, speech controls, examples, sources, audio clips, related
 * words, the personal record with its edit actions, and quiz buttons, all inside one ScreenColumn.
 * Edits go to AppViewModel and are disabled while isEntryActionWorking is true; speech goes out
 * through the callbacks.
 */
package jp.sollanix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import jp.sollanix.app.audio.SpeechLanguage
import jp.sollanix.app.audio.SpeechPlaybackState
import jp.sollanix.app.audio.SpeechRequest
import jp.sollanix.app.data.EntryDetail

/**
 * Back is shown even while loading, so the screen can be left before the detail arrives.
 */
@Composable
internal fun EntryDetailScreen(
    state: AppUiState.SignedIn,
    viewModel: AppViewModel,
    speechState: SpeechPlaybackState,
    onSpeak: (SpeechRequest) -> Unit,
    onPlayOriginal: (Long, String) -> Unit,
    onStopSpeech: () -> Unit,
) {
    ScreenColumn(spacing = 8.dp) {
        TextButton(onClick = viewModel::closeEntry) { Text("戻る") }
        val detail = state.entryDetail
        if (detail == null) {
            Text("読み込み中…", style = MaterialTheme.typography.bodyMedium)
        } else {
            EntryDetailContent(detail, state, viewModel, speechState, onSpeak, onPlayOriginal, onStopSpeech)
        }
    }
}

/**
 * This function has no layout of its own. Everything lands in the caller's ScreenColumn, one row
 * after another with its 8 dp spacing.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun EntryDetailContent(
    detail: EntryDetail,
    state: AppUiState.SignedIn,
    viewModel: AppViewModel,
    speechState: SpeechPlaybackState,
    onSpeak: (SpeechRequest) -> Unit,
    onPlayOriginal: (Long, String) -> Unit,
    onStopSpeech: () -> Unit,
) {
    val entry = detail.entry
    val personal = detail.personal
    val busy = state.isEntryActionWorking

    Text(entry.simplified, style = MaterialTheme.typography.headlineLarge)
    // Blank optional fields are left out rather than shown with an empty label.
    if (entry.traditional.isNotBlank()) {
        Text("繁体字 ${entry.traditional}", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    Text(entry.pinyin, color = MaterialTheme.colorScheme.secondary)
    Text(entry.japaneseGloss, style = MaterialTheme.typography.titleLarge)
    if (entry.excerpt.isNotBlank()) Text(entry.excerpt)
    if (entry.aliases.isNotBlank()) Text("別名 ${entry.aliases}")
    if (entry.scene.isNotBlank()) Text("場面 ${entry.scene}")
    Text("分類 ${entry.categoryName}")
    // Example: tags named a and b show as タグ #a #b.
    if (entry.tags.isNotEmpty()) Text("タグ " + entry.tags.joinToString(" ") { "#" + it.name })
    if (entry.bodyMarkdown.isNotBlank()) Text(entry.bodyMarkdown, style = MaterialTheme.typography.bodyLarge)

    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Chinese playback speaks the simplified form. Japanese playback speaks the gloss and also
        // carries the simplified term in its request.
        Button(onClick = { onSpeak(SpeechRequest(entry.simplified, SpeechLanguage.Chinese)) }) {
            Text("中国語で聞く")
        }
        Button(
            onClick = {
                onSpeak(SpeechRequest(entry.japaneseGloss, SpeechLanguage.Japanese, chineseTerm = entry.simplified))
            },
        ) { Text("日本語で聞く") }
    }
    // Speaking shows the text being read; other states show nothing here.
    when (speechState) {
        is SpeechPlaybackState.Speaking -> Text("再生中: ${speechState.request.text}")
        is SpeechPlaybackState.PlayingOriginal -> Text("元ネタ音声を再生中")
        else -> Unit
    }
    // Stop appears only while speech or an audio clip is playing.
    if (speechState is SpeechPlaybackState.Speaking || speechState is SpeechPlaybackState.PlayingOriginal) {
        OutlinedButton(onClick = onStopSpeech) { Text("停止") }
    }

    if (detail.examples.isNotEmpty()) {
        SectionTitle("例文")
        detail.examples.forEach { example ->
            Text(example.chinese, style = MaterialTheme.typography.titleLarge)
            if (example.pinyin.isNotBlank()) Text(example.pinyin, color = MaterialTheme.colorScheme.secondary)
            Text(example.japanese)
            if (example.usageNote.isNotBlank()) {
                Text(example.usageNote, style = MaterialTheme.typography.bodyMedium)
            }
            OutlinedButton(onClick = { onSpeak(SpeechRequest(example.chinese, SpeechLanguage.Chinese)) }) {
                Text("例文を聞く")
            }
        }
    }

    if (detail.sources.isNotEmpty()) {
        SectionTitle("出典")
        detail.sources.forEach { source ->
            Text(source.title, style = MaterialTheme.typography.titleLarge)
            // Blank parts are dropped before joining. For example, platform A and author B give A
            // / B, only A gives A, and both blank show nothing.
            val byline = listOf(source.platform, source.author).filter { it.isNotBlank() }.joinToString(" / ")
            if (byline.isNotEmpty()) Text(byline, color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (source.notes.isNotBlank()) Text(source.notes)
            if (source.url.isNotBlank()) {
                Text(source.url, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary)
            }
        }
    }

    if (detail.audioClips.isNotEmpty()) {
        SectionTitle("元ネタ音声")
        detail.audioClips.forEach { clip ->
            OutlinedButton(onClick = { onPlayOriginal(clip.id, clip.url) }) { Text("▶ ${clip.title}") }
        }
    }

    if (detail.related.isNotEmpty()) {
        SectionTitle("関連することば")
        // Tapping a related word calls openEntry with its magicId.
        detail.related.forEach { related ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .clickable { viewModel.openEntry(related.magicId) }
                    .padding(vertical = 4.dp),
            ) {
                Text(related.simplified, style = MaterialTheme.typography.titleLarge)
                Text(related.japaneseGloss, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }

    SectionTitle("わたしの記録")
    // With no personal record these lines are skipped, and the entry counts as not a favorite.
    if (personal != null) {
        Text("閲覧 ${personal.viewCount} 回")
        Text("最終閲覧 ${personal.lastReadAt}")
        // A blank learning state shows as 未学習, and an empty string is what the reset button below
        // sends.
        Text("学習状態 ${personal.learningState.ifBlank { "未学習" }}")
        if (personal.dueDate.isNotBlank()) Text("復習日 ${personal.dueDate}")
        Text("間隔 ${personal.intervalDays} 日")
    }
    if (busy) Text("読み込み中…", style = MaterialTheme.typography.bodyMedium)

    val favorite = personal?.favorite == true
    // Sends the opposite of the current favorite flag.
    Button(onClick = { viewModel.setFavorite(entry.id, !favorite) }, enabled = !busy) {
        Text(if (favorite) "お気に入りから外す" else "お気に入りに追加")
    }

    // The draft is keyed on entry.id. Opening another entry resets it to that entry's saved note,
    // while a refresh of the same entry keeps unsaved typing.
    var note by rememberSaveable(entry.id) { mutableStateOf(personal?.noteMarkdown.orEmpty()) }
    OutlinedTextField(
        value = note,
        onValueChange = { note = it },
        label = { Text("メモ") },
        modifier = Modifier.fillMaxWidth(),
    )
    Button(onClick = { viewModel.saveEntryNote(entry.id, note) }, enabled = !busy) { Text("メモを保存") }

    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The three buttons send learning, mastered, or an empty string to clear the state.
        OutlinedButton(onClick = { viewModel.setEntryLearningState(entry.id, "learning") }, enabled = !busy) {
            Text("学習中にする")
        }
        OutlinedButton(onClick = { viewModel.setEntryLearningState(entry.id, "mastered") }, enabled = !busy) {
            Text("覚えた")
        }
        OutlinedButton(onClick = { viewModel.setEntryLearningState(entry.id, "") }, enabled = !busy) {
            Text("未学習に戻す")
        }
    }

    // The server lists the user's collections with their word counts.
    detail.collections.forEach { collection ->
        OutlinedButton(
            onClick = { viewModel.addEntryToCollection(collection.id, entry.id) },
            enabled = !busy,
        ) { Text("「${collection.name}」に追加 (${collection.entryCount})") }
    }

    // The mode strings choice, sentence and truth match the titles QuizScreen picks.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = { viewModel.openQuiz(entry.id, "choice") }) { Text("選択クイズ") }
        Button(onClick = { viewModel.openQuiz(entry.id, "sentence") }) { Text("文クイズ") }
        Button(onClick = { viewModel.openQuiz(entry.id, "truth") }) { Text("正誤クイズ") }
    }
}

/**
 * Draws a divider with top padding, then the title in the primary color; LearnScreen uses it as
 * well.
 */
@Composable
internal fun SectionTitle(text: String) {
    HorizontalDivider(Modifier.padding(top = 8.dp))
    Text(text, style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.primary)
}
