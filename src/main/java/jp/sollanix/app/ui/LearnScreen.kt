/*
 * Draws the Learn tab and the quiz screen. LearnScreen shows a personal list if one is open or
 * loading, otherwise an open collection, otherwise the daily plan; each sub-view's back button
 * calls the matching close on AppViewModel. The plan shows stats, count buttons that open the
 * personal lists, a card for each study item, the daily limit editor and the collection editor.
 * SignedInScreen puts QuizScreen ahead of any tab, and QuizScreen reads its question and result
 * from state.
 */
package jp.sollanix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import jp.sollanix.app.data.CollectionDetail
import jp.sollanix.app.data.DailyStudyItem
import jp.sollanix.app.data.LearningPlan
import jp.sollanix.app.data.LearningSettings
import jp.sollanix.app.data.PersonalEntryList
import jp.sollanix.app.data.WordEntry

@Composable
internal fun LearnScreen(state: AppUiState.SignedIn, viewModel: AppViewModel) {
    val personal = state.personalEntries
    val collection = state.collectionDetail
    ScreenColumn(spacing = 8.dp) {
        // learningError is shown above whichever sub-view is active.
        state.learningError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        when {
            // isLoadingPersonal keeps the list view up while the list is still null, so the first
            // page can load without falling back to the plan.
            personal != null || state.isLoadingPersonal -> PersonalEntriesContent(personal, state, viewModel)
            collection != null -> CollectionContent(collection, state, viewModel)
            else -> PlanContent(state, viewModel)
        }
    }
}

/**
 * The caller's modifier goes first so that a Row weight applies. clickable comes before padding so
 * the padded area is tappable too.
 */
@Composable
private fun EntryRow(entry: WordEntry, onOpen: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier
            .clickable(onClick = onOpen)
            .padding(vertical = 6.dp),
    ) {
        Text(entry.simplified, style = MaterialTheme.typography.titleLarge)
        Text(entry.japaneseGloss, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * While list is null, only back and the loading text show. Returning early works here because
 * nothing is remembered after the return.
 */
@Composable
private fun PersonalEntriesContent(list: PersonalEntryList?, state: AppUiState.SignedIn, viewModel: AppViewModel) {
    val busy = state.isLoadingPersonal
    TextButton(onClick = viewModel::closePersonalEntries) { Text("戻る") }
    if (busy) Text("読み込み中…", style = MaterialTheme.typography.bodyMedium)
    if (list == null) return
    // View keys map to titles; an unknown key is shown as it is.
    val title = when (list.view) {
        "favorites" -> "お気に入り"
        "history" -> "履歴"
        "notes" -> "メモ"
        "learning" -> "学習中"
        "due" -> "復習待ち"
        "mastered" -> "覚えた"
        else -> list.view
    }
    // Only history gets clear-all and per-row delete. Delete passes entry.id, while opening passes
    // magicId.
    val history = list.view == "history"
    Text(title, style = MaterialTheme.typography.headlineLarge, color = MaterialTheme.colorScheme.primary)
    // Shows list.total, which is a separate field from the rows loaded into entries.
    Text("${list.total} 件")
    if (history) {
        OutlinedButton(onClick = viewModel::clearHistory, enabled = !busy) { Text("履歴をすべて消す") }
    }
    list.entries.forEach { entry ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            EntryRow(entry, { viewModel.openEntry(entry.magicId) }, Modifier.weight(1f))
            if (history) {
                TextButton(onClick = { viewModel.deleteHistoryEntry(entry.id) }, enabled = !busy) { Text("削除") }
            }
        }
    }
    // The more button shows only while hasMore is true and is disabled during loading.
    if (list.hasMore) {
        Button(onClick = viewModel::loadMorePersonalEntries, enabled = !busy) { Text("もっと見る") }
    }
}

@Composable
private fun CollectionContent(detail: CollectionDetail, state: AppUiState.SignedIn, viewModel: AppViewModel) {
    // These actions share isLoadingCollections with the collections editor, so a load there
    // disables these buttons too.
    val busy = state.isLoadingCollections
    TextButton(onClick = viewModel::closeCollection) { Text("戻る") }
    Text(detail.name, style = MaterialTheme.typography.headlineLarge, color = MaterialTheme.colorScheme.primary)
    if (busy) Text("読み込み中…", style = MaterialTheme.typography.bodyMedium)
    detail.entries.forEach { entry ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            EntryRow(entry, { viewModel.openEntry(entry.magicId) }, Modifier.weight(1f))
            TextButton(onClick = { viewModel.removeCollectionEntry(detail.id, entry.id) }, enabled = !busy) {
                Text("外す")
            }
        }
    }
    // Deletion is requested and the view closed at once, without waiting for a result. detail.id
    // is captured before the close.
    OutlinedButton(
        onClick = {
            viewModel.deleteCollection(detail.id)
            viewModel.closeCollection()
        },
        enabled = !busy,
    ) { Text("コレクションを削除") }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PlanContent(state: AppUiState.SignedIn, viewModel: AppViewModel) {
    // Refresh and the collections section show even before a plan has loaded; everything else
    // needs a plan.
    Button(onClick = viewModel::refreshLearning, enabled = !state.isLoadingLearning) { Text("更新") }
    if (state.isLoadingLearning) Text("読み込み中…", style = MaterialTheme.typography.bodyMedium)
    val plan = state.learningPlan
    if (plan != null) {
        val stats = plan.stats
        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Example: 3 of 10 items done shows 今日 3/10.
            Text("今日 ${stats.todayDone}/${stats.todayTotal}")
            Text("今日の復習 ${stats.todayReviews}")
            Text("今週の復習 ${stats.weekReviews}")
            Text("正解 ${stats.correct}")
            Text("不正解 ${stats.incorrect}")
            Text("苦手 ${stats.weak}")
            Text("連続 ${stats.streakDays} 日")
        }
        val counts = plan.counts
        FlowRow {
            // Each count opens the list with the same view key that PersonalEntriesContent maps to
            // a title.
            TextButton(onClick = { viewModel.openPersonalEntries("favorites") }) { Text("お気に入り ${counts.favorites}") }
            TextButton(onClick = { viewModel.openPersonalEntries("history") }) { Text("履歴 ${counts.history}") }
            TextButton(onClick = { viewModel.openPersonalEntries("notes") }) { Text("メモ ${counts.notes}") }
            TextButton(onClick = { viewModel.openPersonalEntries("learning") }) { Text("学習中 ${counts.learning}") }
            TextButton(onClick = { viewModel.openPersonalEntries("due") }) { Text("復習待ち ${counts.due}") }
            TextButton(onClick = { viewModel.openPersonalEntries("mastered") }) { Text("覚えた ${counts.mastered}") }
        }

        SectionTitle("今日の学習")
        plan.items.forEach { item ->
            StudyItemCard(item, busy = state.learningActionEntryId != null, viewModel = viewModel)
        }

        SectionTitle("1日の上限")
        LimitsEditor(plan, state.isSavingLearningSettings, viewModel)
    }

    SectionTitle("コレクション")
    CollectionsEditor(state, viewModel)
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun StudyItemCard(item: DailyStudyItem, busy: Boolean, viewModel: AppViewModel) {
    val entry = item.entry
    // Unknown kind and status keys fall through and are shown raw.
    val kind = when (item.kind) {
        "new" -> "新規"
        "review" -> "復習"
        "weak" -> "苦手"
        else -> item.kind
    }
    val status = when (item.status) {
        "todo" -> "未着手"
        "started" -> "学習中"
        "done" -> "完了"
        "skipped" -> "スキップ"
        else -> item.status
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(entry.simplified, style = MaterialTheme.typography.headlineLarge)
            Text(entry.japaneseGloss)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(kind, color = MaterialTheme.colorScheme.secondary)
                Text(status, color = MaterialTheme.colorScheme.tertiary)
            }
            if (item.reason.isNotBlank()) Text(item.reason, style = MaterialTheme.typography.bodyMedium)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Button(onClick = { viewModel.startLearningEntry(entry.id) }, enabled = !busy) { Text("始める") }
                // Each pair sends its rating key and shows its label, ordered from again to easy.
                listOf("again" to "もう一度", "hard" to "難しい", "good" to "できた", "easy" to "簡単").forEach { (rating, label) ->
                    OutlinedButton(onClick = { viewModel.reviewLearningEntry(entry.id, rating) }, enabled = !busy) {
                        Text(label)
                    }
                }
                TextButton(onClick = { viewModel.skipLearningEntry(entry.id) }, enabled = !busy) { Text("スキップ") }
                // Open uses magicId, while the learning actions and the quiz use entry.id.
                TextButton(onClick = { viewModel.openEntry(entry.magicId) }, enabled = !busy) { Text("開く") }
                TextButton(onClick = { viewModel.openQuiz(entry.id, "choice") }, enabled = !busy) { Text("クイズ") }
            }
        }
    }
}

/**
 * The drafts are keyed on plan.settings, so a reload with changed limits resets all three fields,
 * while equal settings keep what is typed.
 */
@Composable
private fun LimitsEditor(plan: LearningPlan, saving: Boolean, viewModel: AppViewModel) {
    val settings = plan.settings
    var newLimit by rememberSaveable(settings) { mutableStateOf(settings.dailyNewLimit.toString()) }
    var reviewLimit by rememberSaveable(settings) { mutableStateOf(settings.dailyReviewLimit.toString()) }
    var weakLimit by rememberSaveable(settings) { mutableStateOf(settings.dailyWeakLimit.toString()) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        LimitField("新しいことば", newLimit) { newLimit = it }
        LimitField("復習", reviewLimit) { reviewLimit = it }
        LimitField("苦手", weakLimit) { weakLimit = it }
    }
    // All three fields must parse after trim; for example, 5, a blank and 3 sends nothing. Saving
    // is disabled while a save is running.
    Button(
        onClick = {
            val n = newLimit.trim().toIntOrNull()
            val r = reviewLimit.trim().toIntOrNull()
            val w = weakLimit.trim().toIntOrNull()
            if (n != null && r != null && w != null) viewModel.saveLearningSettings(LearningSettings(n, r, w))
        },
        enabled = !saving,
    ) { Text("上限を保存") }
}

/**
 * This is the shared numeric field for the three limits, each 104 dp wide.
 */
@Composable
private fun LimitField(label: String, value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.width(104.dp),
    )
}

/**
 * The name draft is saveable. Creating needs a non-blank name, which goes to the view model as
 * typed, spaces included, and is cleared straight after the call whatever the outcome.
 */
@Composable
private fun CollectionsEditor(state: AppUiState.SignedIn, viewModel: AppViewModel) {
    val busy = state.isLoadingCollections
    var name by rememberSaveable { mutableStateOf("") }
    if (busy) Text("読み込み中…", style = MaterialTheme.typography.bodyMedium)
    // Each row shows the collection name with its entry count, and opens the collection unless a
    // load is running.
    state.collections.forEach { collection ->
        Text(
            text = "${collection.name} (${collection.entryCount})",
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = !busy) { viewModel.openCollection(collection.id) }
                .padding(vertical = 8.dp),
        )
    }
    OutlinedTextField(
        value = name,
        onValueChange = { name = it },
        label = { Text("新しいコレクション") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        Button(
            onClick = {
                if (name.isNotBlank()) {
                    viewModel.createCollection(name)
                    name = ""
                }
            },
            enabled = !busy,
        ) { Text("作成") }
        TextButton(onClick = viewModel::refreshCollections, enabled = !busy) { Text("一覧を更新") }
    }
}

/**
 * canAnswer locks the answers once quizCorrect has a value or while a quiz is loading, so each
 * question takes one answer. The close button stays available in every state.
 */
@Composable
internal fun QuizScreen(state: AppUiState.SignedIn, viewModel: AppViewModel) {
    val question = state.quizQuestion
    ScreenColumn {
        state.learningError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (question == null) {
            Text("読み込み中…", style = MaterialTheme.typography.bodyMedium)
        } else {
            val canAnswer = state.quizCorrect == null && !state.isLoadingQuiz
            // Any mode other than sentence or truth gets the choice title and prompt.
            val title = when (question.mode) {
                "sentence" -> "文クイズ"
                "truth" -> "正誤クイズ"
                else -> "選択クイズ"
            }
            Text(title, style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.primary)
            // Truth mode shows the word with one meaning and takes a yes or no. The other modes
            // show question.sentence and one button per option, which sends that option's id.
            if (question.mode == "truth") {
                Text(question.entry.simplified, style = MaterialTheme.typography.headlineLarge)
                Text(question.shownMeaning, style = MaterialTheme.typography.bodyLarge)
                Text("この意味で合っていますか？")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { viewModel.submitQuiz(truthAnswer = true) }, enabled = canAnswer) { Text("はい") }
                    Button(onClick = { viewModel.submitQuiz(truthAnswer = false) }, enabled = canAnswer) { Text("いいえ") }
                }
            } else {
                Text(question.sentence, style = MaterialTheme.typography.headlineLarge)
                Text(if (question.mode == "sentence") "空欄に入ることばは？" else "この意味のことばは？")
                question.options.forEach { option ->
                    OutlinedButton(
                        onClick = { viewModel.submitQuiz(selectedEntryId = option.id) },
                        enabled = canAnswer,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(option.simplified) }
                }
            }
            // null means the question is not answered yet. On a wrong answer, question.entry is
            // shown as the correct answer.
            when (state.quizCorrect) {
                true -> Text("正解！", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.secondary)
                false -> {
                    Text("不正解…", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.error)
                    Text("答え: ${question.entry.simplified} ${question.entry.japaneseGloss}")
                }
                null -> Unit
            }
        }
        Button(onClick = viewModel::closeQuiz) { Text("閉じる") }
    }
}
