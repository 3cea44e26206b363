/*
 * Draws the app's top-level Compose UI. BiyoriApp picks a screen from viewModel.state, passes the
 * speech callbacks down and lays an update dialog over any state. SignedInScreen holds the
 * bottom-navigation tab, but an open quiz or entry detail takes the content area ahead of the tab.
 * AccountScreen edits the reminder time and reschedules it through LearningReminderScheduler.
 * ScreenColumn is the scrolling column the other screens build on, and they emit their rows
 * straight into it.
 */
package jp.sollanix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import jp.sollanix.app.audio.SpeechPlaybackState
import jp.sollanix.app.audio.SpeechRequest
import jp.sollanix.app.data.AndroidUpdate
import jp.sollanix.app.data.UpdateRequirement
import jp.sollanix.app.learning.LearningReminderScheduler
import jp.sollanix.app.learning.LearningReminderSettings
import jp.sollanix.app.update.UpdateDownloadState

/**
 * openLearningRequest reaches only SignedInScreen. The speech callbacks pass through unchanged,
 * and onDownloadLatestApk goes only to the update dialog.
 */
@Composable
internal fun BiyoriApp(
    viewModel: AppViewModel,
    speechState: SpeechPlaybackState,
    onSpeak: (SpeechRequest) -> Unit,
    onPlayOriginal: (Long, String) -> Unit,
    onStopSpeech: () -> Unit,
    onDownloadLatestApk: (AndroidUpdate) -> Unit,
    openLearningRequest: Int,
) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Binding state in the when gives each branch the smart-cast subtype it needs.
        when (val state = viewModel.state) {
            AppUiState.Restoring -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("読み込み中…", style = MaterialTheme.typography.bodyLarge)
            }
            is AppUiState.SignedOut -> AuthScreen(state, viewModel)
            is AppUiState.SignedIn -> SignedInScreen(
                state = state,
                viewModel = viewModel,
                speechState = speechState,
                onSpeak = onSpeak,
                onPlayOriginal = onPlayOriginal,
                onStopSpeech = onStopSpeech,
                openLearningRequest = openLearningRequest,
            )
        }
    }
    // Shown over every state, signed in or not.
    (viewModel.updateState as? UpdateUiState.Available)?.let { available ->
        UpdateDialog(available, onDownloadLatestApk, viewModel::dismissOptionalUpdate)
    }
}

/**
 * rememberSaveable keeps the mode and every field across rotation and activity recreation. The
 * password field is shared by both modes, so it carries over when switching between them.
 */
@Composable
private fun AuthScreen(state: AppUiState.SignedOut, viewModel: AppViewModel) {
    var registering by rememberSaveable { mutableStateOf(false) }
    var identifier by rememberSaveable { mutableStateOf("") }
    var username by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // Every edit clears a shown error.
    fun edit(update: () -> Unit) {
        // The edit is applied first and the error cleared after, so typing in any field hides the
        // message from the last attempt.
        update()
        viewModel.clearAuthError()
    }

    // safeDrawingPadding keeps the form clear of the system bars and the on-screen keyboard. The
    // scroll lets the lower fields and buttons be reached when the keyboard takes up space.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = if (registering) "アカウント登録" else "ログイン",
            style = MaterialTheme.typography.headlineLarge,
            color = MaterialTheme.colorScheme.primary,
        )
        // Registering asks for username and email separately, while login takes one identifier
        // field that holds either.
        if (registering) {
            OutlinedTextField(
                value = username,
                onValueChange = { edit { username = it } },
                label = { Text("ユーザー名") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = email,
                onValueChange = { edit { email = it } },
                label = { Text("メールアドレス") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            OutlinedTextField(
                value = identifier,
                onValueChange = { edit { identifier = it } },
                label = { Text("ユーザー名またはメール") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        OutlinedTextField(
            value = password,
            onValueChange = { edit { password = it } },
            label = { Text("パスワード") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (state.isBusy) Text("読み込み中…", style = MaterialTheme.typography.bodyMedium)
        if (registering) {
            // Both submit buttons and the mode switch stay disabled while state.isBusy is true, so
            // they cannot be pressed again until the flag clears. The fields go to the view model
            // exactly as typed.
            Button(
                onClick = { viewModel.register(username, email, password) },
                enabled = !state.isBusy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("登録する") }
            // Switching modes keeps what was typed, but username and email are not copied into
            // identifier.
            TextButton(onClick = { registering = false }, enabled = !state.isBusy) { Text("ログインに戻る") }
        } else {
            Button(
                onClick = { viewModel.login(identifier, password) },
                enabled = !state.isBusy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("ログイン") }
            TextButton(onClick = { registering = true }, enabled = !state.isBusy) { Text("アカウントを作る") }
        }
    }
}

/**
 * HomeDestination has entries, so it is an enum and the saveable tab survives recreation. Quiz and
 * entry detail never change it, so closing them returns to the same tab.
 */
@Composable
private fun SignedInScreen(
    state: AppUiState.SignedIn,
    viewModel: AppViewModel,
    speechState: SpeechPlaybackState,
    onSpeak: (SpeechRequest) -> Unit,
    onPlayOriginal: (Long, String) -> Unit,
    onStopSpeech: () -> Unit,
    openLearningRequest: Int,
) {
    var tab by rememberSaveable { mutableStateOf(HomeDestination.Today) }
    // This effect is keyed on the counter. A value of 0 means no request, and each new positive
    // value switches to Learn once. For example, 1 then 2 switches twice, even if the user left
    // the tab in between.
    LaunchedEffect(openLearningRequest) {
        if (openLearningRequest > 0) tab = HomeDestination.Learn
    }

    Scaffold(
        bottomBar = {
            NavigationBar {
                // The bar shows the destinations in declaration order.
                HomeDestination.entries.forEach { destination ->
                    NavigationBarItem(
                        selected = tab == destination,
                        onClick = { tab = destination },
                        icon = { Text(destination.mark, style = MaterialTheme.typography.titleLarge) },
                        label = { Text(destination.label) },
                    )
                }
            }
        },
    ) { padding ->
        Column(
            Modifier
                .padding(padding)
                .fillMaxSize(),
        ) {
            state.error?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
            }
            // weight(1f) gives the screen whatever height the error text leaves.
            Box(Modifier.weight(1f)) {
                when {
                    // Quiz takes priority over entry detail, and entry detail over the tab. The
                    // loading flags keep a screen up before its data arrives, so that screen can
                    // show its own placeholder.
                    state.quizQuestion != null || state.isLoadingQuiz -> QuizScreen(state, viewModel)
                    state.entryDetail != null || state.isLoadingEntryDetail -> EntryDetailScreen(
                        state = state,
                        viewModel = viewModel,
                        speechState = speechState,
                        onSpeak = onSpeak,
                        onPlayOriginal = onPlayOriginal,
                        onStopSpeech = onStopSpeech,
                    )
                    else -> when (tab) {
                        HomeDestination.Today -> TodayScreen(state, viewModel)
                        HomeDestination.Learn -> LearnScreen(state, viewModel)
                        HomeDestination.Words -> WordsScreen(state, viewModel)
                        HomeDestination.Account -> AccountScreen(state, viewModel)
                    }
                }
            }
        }
    }
}

/**
 * The reminder drafts are keyed on viewModel.reminderSettings, a data class. A change to another
 * hour or minute resets both drafts to the new values, while equal settings keep what is typed.
 */
@Composable
private fun AccountScreen(state: AppUiState.SignedIn, viewModel: AppViewModel) {
    val context = LocalContext.current
    val reminder = viewModel.reminderSettings
    var hour by rememberSaveable(reminder) { mutableStateOf(reminder.hour.toString()) }
    var minute by rememberSaveable(reminder) { mutableStateOf(reminder.minute.toString()) }

    ScreenColumn {
        Text(state.user.username, style = MaterialTheme.typography.headlineLarge)
        Text(state.user.email, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Button(onClick = viewModel::logout, enabled = !state.isLoggingOut) { Text("ログアウト") }

        // Example: hour 7 and minute 5 show as 07:05.
        Text(
            text = "学習リマインダー ${"%02d:%02d".format(reminder.hour, reminder.minute)}",
            style = MaterialTheme.typography.titleLarge,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = hour,
                onValueChange = { hour = it },
                label = { Text("時") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.width(96.dp),
            )
            OutlinedTextField(
                value = minute,
                onValueChange = { minute = it },
                label = { Text("分") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.width(96.dp),
            )
        }
        // Both fields must parse after trim; for example, " 7 " gives 7. If either is empty or not
        // a number, the press does nothing. scheduleCurrent takes its time from
        // LearningReminderSettingsStore, not from h and m, so the alarm follows whatever that
        // store holds when it runs.
        Button(
            onClick = {
                val h = hour.trim().toIntOrNull()
                val m = minute.trim().toIntOrNull()
                if (h != null && m != null) {
                    viewModel.saveLearningReminder(LearningReminderSettings(h, m))
                    LearningReminderScheduler.scheduleCurrent(context)
                }
            },
        ) { Text("リマインダーを保存") }
    }
}

/**
 * An optional update can be closed by back, by an outside tap or by the later button; any other
 * requirement gets none of these. The confirm button always calls onDownload with the same update,
 * so it also serves as the retry after a failure.
 */
@Composable
private fun UpdateDialog(
    state: UpdateUiState.Available,
    onDownload: (AndroidUpdate) -> Unit,
    onDismiss: () -> Unit,
) {
    val optional = state.requirement == UpdateRequirement.OPTIONAL
    val download = state.downloadState
    AlertDialog(
        // A required update cannot be closed.
        onDismissRequest = { if (optional) onDismiss() },
        properties = DialogProperties(dismissOnBackPress = optional, dismissOnClickOutside = optional),
        title = { Text("新しいバージョン ${state.update.latestVersionName}") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(state.update.releaseNotes)
                if (state.requirement == UpdateRequirement.REQUIRED) {
                    Text("この更新は必須です", color = MaterialTheme.colorScheme.error)
                }
                when (download) {
                    is UpdateDownloadState.Downloading -> {
                        // A null percent means the size is unknown, so an indeterminate bar is
                        // shown. Otherwise a value of 42 fills 0.42 of the bar.
                        val percent = download.percent
                        if (percent == null) {
                            Text("ダウンロード中…")
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        } else {
                            Text("ダウンロード中 ${percent}%")
                            LinearProgressIndicator(
                                progress = { percent / 100f },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                    UpdateDownloadState.ReadyToInstall -> Text("インストールの準備ができました")
                    UpdateDownloadState.Failed -> Text("ダウンロードに失敗しました", color = MaterialTheme.colorScheme.error)
                    // Idle adds nothing, leaving only the release notes and, for a required
                    // update, its warning.
                    UpdateDownloadState.Idle -> Unit
                }
            }
        },
        confirmButton = {
            Button(onClick = { onDownload(state.update) }) {
                Text(if (download == UpdateDownloadState.Failed) "もう一度" else "更新する")
            }
        },
        dismissButton = if (optional) {
            { TextButton(onClick = onDismiss) { Text("あとで") } }
        } else {
            // A null dismissButton leaves the dialog with only the confirm button.
            null
        },
    )
}

/** A screen's scrolling column, so that every part of a screen can be scrolled to. */
@Composable
internal fun ScreenColumn(spacing: Dp = 12.dp, content: @Composable ColumnScope.() -> Unit) {
    // The scroll comes before the padding, so the 16 dp inset scrolls with the content instead of
    // staying fixed. spacing sets the gap between each child.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(spacing),
        content = content,
    )
}
