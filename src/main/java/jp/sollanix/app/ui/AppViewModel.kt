/*
 * Holds all Compose-observed screen state for sign-in, entry browsing, personal lists,
 * collections, quizzes, the learning plan and app-update prompts, and drives each through
 * BiyoriApi calls. Almost every action checks that state is SignedIn and a token exists, writes a
 * copy with a busy flag, and launches a viewModelScope coroutine. When that coroutine finishes, it
 * reads state again and applies the result only if the user is still signed in. Mutating actions
 * call the server and then refetch the affected data, so the screen shows what the server
 * returned. The token, the remembered entry filters, a generation counter and the update-check
 * jobs and snooze are plain fields shared across these coroutines. Construction restores any
 * stored session and then forces an update check.
 */
package jp.sollanix.app.ui

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import jp.sollanix.app.data.ApiException
import jp.sollanix.app.data.BiyoriApi
import jp.sollanix.app.data.BiyoriUser
import jp.sollanix.app.data.LearningSettings
import jp.sollanix.app.data.SessionStore
import jp.sollanix.app.data.TaxonomyCatalog
import jp.sollanix.app.data.UpdateRequirement
import jp.sollanix.app.learning.LearningReminderSettings
import jp.sollanix.app.learning.LearningReminderSettingsStore
import jp.sollanix.app.update.UpdateDownloadState
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * installedVersionCode is the build's own version code, which is compared against the server's
 * latest release on every update check.
 */
class AppViewModel(
    internal val api: BiyoriApi,
    internal val sessionStore: SessionStore,
    private val reminderStore: LearningReminderSettingsStore,
    private val installedVersionCode: Int,
) : ViewModel() {
    /**
     * Starts as Restoring. restoreSession in init replaces it at once when there is no stored
     * token or when a cached user exists. With a stored token but no cached user, it stays
     * Restoring until the me call returns.
     */
    var state by mutableStateOf<AppUiState>(AppUiState.Restoring)
        internal set

    /**
     * Either None or Available, which carries the update, its requirement and a download state fed
     * in by onUpdateDownloadState.
     */
    var updateState by mutableStateOf<UpdateUiState>(UpdateUiState.None)
        private set

    /**
     * Read from the reminder store once, at construction. After that, only saveLearningReminder
     * changes it, and it writes the store first.
     */
    var reminderSettings by mutableStateOf(reminderStore.read())
        private set

    /**
     * Null while signed out. Each action copies it into a local before launching, so its coroutine
     * keeps using the token it started with even if a logout clears this field meanwhile.
     */
    internal var token: String? = null
    /**
     * The last search's trimmed query and slugs. loadMoreEntries reuses them so that later pages
     * keep the same filters.
     */
    private var entriesQuery = ""
    private var entriesCategorySlug = ""
    private var entriesTagSlug = ""
    /**
     * Increases on every new search, beginSession and logout. Entry-list responses tagged with an
     * older value are dropped. For example, search "a" takes generation 1 and search "b" takes 2;
     * if the reply for "a" arrives last, 1 != 2, so it is ignored.
     */
    private var entriesGeneration = 0
    /**
     * Holds the one running update check; checkForUpdate returns early while it is active.
     */
    private var updateCheckJob: Job? = null
    private var foregroundUpdateJob: Job? = null
    /**
     * An elapsedRealtime timestamp of the last started check, used for the interaction throttle.
     * It starts at 0, so the first non-forced call is never throttled.
     */
    private var lastUpdateCheckAt = 0L
    /**
     * The version code the user dismissed and the elapsedRealtime deadline until which that
     * optional version stays hidden.
     */
    private var snoozedUpdateVersion: Int? = null
    private var updateSnoozedUntil = 0L

    /**
     * restoreSession runs first, so state leaves Restoring where it can. The forced update check
     * runs whether or not anyone is signed in.
     */
    init {
        restoreSession()
        checkForUpdate(force = true)
    }

    /**
     * A running check always wins, even over force. Otherwise, a non-forced call is skipped within
     * 5 s of the last start. For example, last at 10_000 and now 13_000 gives 3_000 < 5_000, so it
     * is skipped. Forced calls also reset the timestamp, which throttles interactions that follow.
     */
    fun checkForUpdate(force: Boolean = true) {
        val now = SystemClock.elapsedRealtime()
        if (updateCheckJob?.isActive == true) return
        if (!force && now - lastUpdateCheckAt < UPDATE_INTERACTION_THROTTLE_MS) return
        lastUpdateCheckAt = now
        val checkJob = viewModelScope.launch {
            refreshUpdateState()
        }
        updateCheckJob = checkJob
        // The identity check stops a finished job from clearing the field when it already points
        // at a newer job.
        checkJob.invokeOnCompletion {
            if (updateCheckJob === checkJob) updateCheckJob = null
        }
    }

    /**
     * Interactions only ask for a throttled check, so rapid taps start at most one check per 5 s.
     */
    fun onUserInteraction() {
        checkForUpdate(force = false)
    }

    /**
     * The forced check runs even when the loop already exists; only the loop start is guarded.
     * Each tick's non-forced call is still throttled, so a tick within 5 s of another check does
     * nothing.
     */
    fun startForegroundUpdateChecks() {
        checkForUpdate(force = true)
        if (foregroundUpdateJob?.isActive == true) return
        foregroundUpdateJob = viewModelScope.launch {
            while (isActive) {
                delay(FOREGROUND_UPDATE_INTERVAL_MS)
                checkForUpdate(force = false)
            }
        }
    }

    /**
     * Cancelling ends the periodic loop only. A check already launched by it keeps running until
     * it completes.
     */
    fun stopForegroundUpdateChecks() {
        foregroundUpdateJob?.cancel()
        foregroundUpdateJob = null
    }

    /**
     * Only an OPTIONAL update can be dismissed, so a REQUIRED prompt stays. The snooze is tied to
     * this version code for 30 s; refreshUpdateState hides only that version until the deadline.
     */
    fun dismissOptionalUpdate() {
        val currentState = updateState as? UpdateUiState.Available ?: return
        if (currentState.requirement != UpdateRequirement.OPTIONAL) return
        snoozedUpdateVersion = currentState.update.latestVersionCode
        updateSnoozedUntil = SystemClock.elapsedRealtime() + OPTIONAL_UPDATE_SNOOZE_MS
        updateState = UpdateUiState.None
    }

    /**
     * Progress arriving while no update is shown is ignored, so it cannot create an Available
     * state on its own.
     */
    fun onUpdateDownloadState(downloadState: UpdateDownloadState) {
        val currentState = updateState as? UpdateUiState.Available ?: return
        updateState = currentState.copy(downloadState = downloadState)
    }

    /**
     * Failures are swallowed because runCatching has no onFailure, so updateState keeps its
     * previous value when the server cannot be reached.
     */
    private suspend fun refreshUpdateState() {
        runCatching { api.latestAndroidUpdate() }
            .onSuccess { update ->
                val requirement = update.requirement(installedVersionCode)
                val currentState = updateState as? UpdateUiState.Available
                // Suppression needs all three conditions. If a newer version appears during the
                // snooze, the code differs and it is shown at once.
                val snoozedOptional = requirement == UpdateRequirement.OPTIONAL &&
                    snoozedUpdateVersion == update.latestVersionCode &&
                    SystemClock.elapsedRealtime() < updateSnoozedUntil
                // A REQUIRED result wipes the snooze. If the same version is later reported as
                // optional again, the earlier dismissal no longer hides it.
                if (requirement == UpdateRequirement.REQUIRED) {
                    snoozedUpdateVersion = null
                    updateSnoozedUntil = 0
                }
                // The branches are checked in order. NONE and a snoozed optional both hide the
                // prompt. The same version already shown is updated in place, which keeps its
                // downloadState. Anything else becomes a new Available built only from update and
                // requirement, so no earlier download state carries over.
                updateState = when {
                    requirement == UpdateRequirement.NONE -> UpdateUiState.None
                    snoozedOptional -> UpdateUiState.None
                    currentState?.update?.latestVersionCode == update.latestVersionCode -> {
                        currentState.copy(update = update, requirement = requirement)
                    }
                    else -> UpdateUiState.Available(update, requirement)
                }
            }
    }

    /**
     * Replaces any prior state, including an error, with a busy SignedOut right away. The
     * identifier is trimmed, but the password is sent exactly as typed.
     */
    fun login(identifier: String, password: String) {
        state = AppUiState.SignedOut(isBusy = true)
        viewModelScope.launch {
            runCatching { api.login(identifier.trim(), password) }
                .onSuccess { session -> beginSession(session.token, session.user) }
                .onFailure { error ->
                    state = AppUiState.SignedOut(error = error.userMessage())
                }
        }
    }

    /**
     * Works like login: the username and email are trimmed, the password is not, and success goes
     * through beginSession.
     */
    fun register(username: String, email: String, password: String) {
        state = AppUiState.SignedOut(isBusy = true)
        viewModelScope.launch {
            runCatching {
                api.register(
                    username = username.trim(),
                    email = email.trim(),
                    password = password,
                )
            }
                .onSuccess { session -> beginSession(session.token, session.user) }
                .onFailure { error ->
                    state = AppUiState.SignedOut(error = error.userMessage())
                }
        }
    }

    /**
     * Writes state only when an error is actually present, which avoids an extra recomposition.
     */
    fun clearAuthError() {
        val current = state as? AppUiState.SignedOut ?: return
        if (current.error != null) {
            state = current.copy(error = null)
        }
    }

    /**
     * This is the pattern most loaders below follow. Set the flag and clear error up front, then
     * read state again in the callbacks, because it may have changed during the network call.
     * Results arriving after sign-out are discarded.
     */
    fun refreshDaily() {
        val current = state as? AppUiState.SignedIn ?: return
        val currentToken = token ?: return
        state = current.copy(isLoadingDaily = true, error = null)
        viewModelScope.launch {
            runCatching { api.daily(currentToken) }
                .onSuccess { daily ->
                    (state as? AppUiState.SignedIn)?.let { signedIn ->
                        state = signedIn.copy(daily = daily, isLoadingDaily = false)
                    }
                }
                .onFailure { error ->
                    (state as? AppUiState.SignedIn)?.let { signedIn ->
                        state = signedIn.copy(
                            isLoadingDaily = false,
                            error = error.userMessage(),
                        )
                    }
                }
        }
    }

    /**
     * The filters are stored before launching, and the coroutine reads the fields when it runs. If
     * a newer search overwrites them first, this request's generation is already stale, so its
     * reply is dropped either way.
     */
    fun searchEntries(query: String, categorySlug: String = "", tagSlug: String = "") {
        val current = state as? AppUiState.SignedIn ?: return
        val currentToken = token ?: return
        entriesQuery = query.trim()
        entriesCategorySlug = categorySlug
        entriesTagSlug = tagSlug
        val generation = ++entriesGeneration
        // Clearing isLoadingEntriesMore hides a pending load-more spinner; that request's reply
        // will fail the generation check.
        state = current.copy(isLoadingEntries = true, isLoadingEntriesMore = false, error = null)
        viewModelScope.launch {
            runCatching { api.entries(entriesQuery, currentToken, entriesCategorySlug, entriesTagSlug) }
                .onSuccess { page ->
                    if (generation != entriesGeneration) return@onSuccess
                    (state as? AppUiState.SignedIn)?.let { signedIn ->
                        state = signedIn.copy(
                            entries = page.entries,
                            entriesTotal = page.total,
                            entriesPage = page.page,
                            entriesHasMore = page.hasMore,
                            isLoadingEntries = false,
                        )
                    }
                }
                .onFailure { error ->
                    if (generation != entriesGeneration) return@onFailure
                    (state as? AppUiState.SignedIn)?.let { signedIn ->
                        state = signedIn.copy(
                            isLoadingEntries = false,
                            error = error.userMessage(),
                        )
                    }
                }
        }
    }

    /**
     * Refuses while either entry load runs or when the server said there is nothing more. It
     * captures the generation without increasing it, so any new search, sign-in or logout makes
     * this page stale.
     */
    fun loadMoreEntries() {
        val current = state as? AppUiState.SignedIn ?: return
        val currentToken = token ?: return
        if (current.isLoadingEntries || current.isLoadingEntriesMore || !current.entriesHasMore) return
        val generation = entriesGeneration
        state = current.copy(isLoadingEntriesMore = true, error = null)
        viewModelScope.launch {
            runCatching {
                // Asks for the page after the one held in the captured state; for example,
                // entriesPage 2 requests page 3.
                api.entries(
                    entriesQuery,
                    currentToken,
                    entriesCategorySlug,
                    entriesTagSlug,
                    current.entriesPage + 1,
                )
            }
                .onSuccess { page ->
                    if (generation != entriesGeneration) return@onSuccess
                    (state as? AppUiState.SignedIn)?.let { signedIn ->
                        state = signedIn.copy(
                            entries = (signedIn.entries + page.entries).distinctBy { it.id },
                            entriesTotal = page.total,
                            entriesPage = page.page,
                            entriesHasMore = page.hasMore,
                            isLoadingEntriesMore = false,
                        )
                    }
                }
                .onFailure { error ->
                    if (generation != entriesGeneration) return@onFailure
                    (state as? AppUiState.SignedIn)?.let { signedIn ->
                        state = signedIn.copy(
                            isLoadingEntriesMore = false,
                            error = error.userMessage(),
                        )
                    }
                }
        }
    }

    /**
     * The old detail is cleared first so it is not shown under the loading flag. There is no
     * generation check, so with two quick opens the later reply wins.
     */
    fun openEntry(magicId: String) {
        val current = state as? AppUiState.SignedIn ?: return
        val currentToken = token ?: return
        state = current.copy(entryDetail = null, isLoadingEntryDetail = true, error = null)
        viewModelScope.launch {
            runCatching { api.entryDetail(currentToken, magicId) }
                .onSuccess { detail ->
                    (state as? AppUiState.SignedIn)?.let { signedIn ->
                        state = signedIn.copy(entryDetail = detail, isLoadingEntryDetail = false)
                    }
                }
                .onFailure { error ->
                    (state as? AppUiState.SignedIn)?.let { signedIn ->
                        state = signedIn.copy(
                            isLoadingEntryDetail = false,
                            error = error.userMessage(),
                        )
                    }
                }
        }
    }

    /**
     * Also clears isEntryActionWorking, which lets a new entry action start even while an earlier
     * one is still in flight.
     */
    fun closeEntry() {
        val current = state as? AppUiState.SignedIn ?: return
        state = current.copy(entryDetail = null, isLoadingEntryDetail = false, isEntryActionWorking = false)
    }

    /**
     * This and the next three actions all go through performEntryAction. Each lambda gets the
     * captured token and only performs the write; the refetch happens there.
     */
    fun setFavorite(entryId: Long, favorite: Boolean) {
        performEntryAction { currentToken ->
            api.setFavorite(currentToken, entryId, favorite)
        }
    }

    fun saveEntryNote(entryId: Long, note: String) {
        performEntryAction { currentToken ->
            api.saveNote(currentToken, entryId, note)
        }
    }

    fun setEntryLearningState(entryId: Long, learningState: String) {
        performEntryAction { currentToken ->
            api.setLearningState(currentToken, entryId, learningState)
        }
    }

    fun addEntryToCollection(collectionId: Long, entryId: Long) {
        performEntryAction { currentToken ->
            api.addCollectionEntry(currentToken, collectionId, entryId)
        }
    }

    /**
     * Needs an open entry detail, because its magicId is used for the refetch. Only one action may
     * run at a time, guarded by isEntryActionWorking. The action and the refetch share one
     * runCatching, so if the action throws, the refetch is skipped and error is set.
     */
    private fun performEntryAction(action: suspend (String) -> Unit) {
        val current = state as? AppUiState.SignedIn ?: return
        val currentToken = token ?: return
        val magicId = current.entryDetail?.entry?.magicId ?: return
        if (current.isEntryActionWorking) return
        state = current.copy(isEntryActionWorking = true, error = null)
        viewModelScope.launch {
            runCatching {
                action(currentToken)
                api.entryDetail(currentToken, magicId)
            }
                .onSuccess { detail ->
                    (state as? AppUiState.SignedIn)?.let { signedIn ->
                        state = signedIn.copy(
                            entryDetail = detail,
                            isEntryActionWorking = false,
                        )
                    }
                }
                .onFailure { error ->
                    (state as? AppUiState.SignedIn)?.let { signedIn ->
                        state = signedIn.copy(
                            isEntryActionWorking = false,
                            error = error.userMessage(),
                        )
                    }
                }
        }
    }

    /**
     * Always starts from page 1 and drops the previous list. Personal-list failures go to
     * learningError rather than error.
     */
    fun openPersonalEntries(view: String) {
        val current = state as? AppUiState.SignedIn ?: return
        val currentToken = token ?: return
        state = current.copy(personalEntries = null, isLoadingPersonal = true, learningError = null)
        viewModelScope.launch {
            runCatching { api.personalEntries(currentToken, view, 1) }
                .onSuccess { list ->
                    (state as? AppUiState.SignedIn)?.let { signedIn ->
                        state = signedIn.copy(personalEntries = list, isLoadingPersonal = false)
                    }
                }
                .onFailure { error ->
                    (state as? AppUiState.SignedIn)?.let { signedIn ->
                        state = signedIn.copy(
                            isLoadingPersonal = false,
                            learningError = error.userMessage(),
                        )
                    }
                }
        }
    }

    /**
     * isLoadingPersonal is shared with openPersonalEntries and the history changes, so paging
     * waits while any of them runs. The view and next page come from the list as it was when the
     * call started.
     */
    fun loadMorePersonalEntries() {
        val current = state as? AppUiState.SignedIn ?: return
        val currentToken = token ?: return
        val personal = current.personalEntries ?: return
        if (current.isLoadingPersonal || !personal.hasMore) return
        state = current.copy(isLoadingPersonal = true)
        viewModelScope.launch {
            runCatching { api.personalEntries(currentToken, personal.view, personal.page + 1) }
                .onSuccess { next ->
                    (state as? AppUiState.SignedIn)?.let { signedIn ->
                        val currentList = signedIn.personalEntries
                        // A page for a list that is no longer shown is dropped.
                        if (currentList != null && currentList.view == next.view) {
                            // next.copy keeps the new page's page and hasMore values while merging
                            // entries, de-duplicated by id as in loadMoreEntries.
                            state = signedIn.copy(
                                personalEntries = next.copy(
                                    entries = (currentList.entries + next.entries).distinctBy { it.id },
                                ),
                                isLoadingPersonal = false,
                            )
                        }
                    }
                }
                .onFailure { error ->
                    (state as? AppUiState.SignedIn)?.let { signedIn ->
                        state = signedIn.copy(
                            isLoadingPersonal = false,
                            learningError = error.userMessage(),
                        )
                    }
                }
        }
    }

    fun closePersonalEntries() {
        val current = state as? AppUiState.SignedIn ?: return
        state = current.copy(personalEntries = null, isLoadingPersonal = false)
    }

    /**
     * Both history actions funnel into changeHistory. Passing null rather than an id selects the
     * clear-all call.
     */
    fun clearHistory() {
        changeHistory(null)
    }

    fun deleteHistoryEntry(entryId: Long) {
        changeHistory(entryId)
    }

    // A null entryId clears the whole history.
    private fun changeHistory(entryId: Long?) {
        val current = state as? AppUiState.SignedIn ?: return
        val currentToken = token ?: return
        val personal = current.personalEntries ?: return
        // History changes apply only while the history view is open, since the result replaces
        // that list.
        if (personal.view != "history") return
        state = current.copy(isLoadingPersonal = true)
        viewModelScope.launch {
            runCatching {
                if (entryId == null) api.clearHistory(currentToken)
                else api.deleteHistoryEntry(currentToken, entryId)
                // Reloads page 1 after the change, which throws away any further pages loaded
                // before it.
                api.personalEntries(currentToken, "history", 1)
            }
                .onSuccess { list ->
                    (state as? AppUiState.SignedIn)?.let { signedIn ->
                        state = signedIn.copy(personalEntries = list, isLoadingPersonal = false)
                    }
                }
                .onFailure { error ->
                    (state as? AppUiState.SignedIn)?.let { signedIn ->
                        state = signedIn.copy(
                            isLoadingPersonal = false,
                            learningError = error.userMessage(),
                        )
                    }
                }
        }
    }

    /**
     * Collection loads share isLoadingCollections and report failures in learningError.
     */
    fun refreshCollections() {
        val current = state as? AppUiState.SignedIn ?: return
        val currentToken = token ?: return
        state = current.copy(isLoadingCollections = true, learningError = null)
        viewModelScope.launch {
            runCatching { api.collections(currentToken) }
                .onSuccess { collections ->
                    (state as? AppUiState.SignedIn)?.let { signedIn ->
                        state = signedIn.copy(
                            collections = collections,
                            isLoadingCollections = false,
                        )
                    }
                }
                .onFailure { error ->
                    (state as? AppUiState.SignedIn)?.let { signedIn ->
                        state = signedIn.copy(
                            isLoadingCollections = false,
                            learningError = error.userMessage(),
                        )
                    }
                }
        }
    }

    fun createCollection(name: String) {
        changeCollections { currentToken ->
            api.createCollection(currentToken, name.trim())
        }
    }

    fun deleteCollection(collectionId: Long) {
        changeCollections { currentToken ->
            api.deleteCollection(currentToken, collectionId)
        }
    }

    /**
     * Runs the write and then refetches the full collection list, so a create or delete shows up
     * without a separate refresh. If the write fails, the refetch is skipped.
     */
    private fun changeCollections(action: suspend (String) -> Unit) {
        val current = state as? AppUiState.SignedIn ?: return
        val currentToken = token ?: return
        state = current.copy(isLoadingCollections = true, learningError = null)
        viewModelScope.launch {
            runCatching {
                action(currentToken)
                api.collections(currentToken)
            }
                .onSuccess { collections ->
                    (state as? AppUiState.SignedIn)?.let { signedIn ->
                        state = signedIn.copy(
                            collections = collections,
                            isLoadingCollections = false,
                        )
                    }
                }
                .onFailure { error ->
                    (state as? AppUiState.SignedIn)?.let { signedIn ->
                        state = signedIn.copy(
                            isLoadingCollections = false,
                            learningError = error.userMessage(),
                        )
                    }
                }
        }
    }

    /**
     * Uses the same isLoadingCollections flag as the list. Unlike the list loaders, it leaves
     * learningError untouched before loading.
     */
    fun openCollection(collectionId: Long) {
        val current = state as? AppUiState.SignedIn ?: return
        val currentToken = token ?: return
        state = current.copy(collectionDetail = null, isLoadingCollections = true)
        viewModelScope.launch {
            runCatching { api.collection(currentToken, collectionId) }
                .onSuccess { detail ->
                    (state as? AppUiState.SignedIn)?.let { signedIn ->
                        state = signedIn.copy(
                            collectionDetail = detail,
                            isLoadingCollections = false,
                        )
                    }
                }
                .onFailure { error ->
                    (state as? AppUiState.SignedIn)?.let { signedIn ->
                        state = signedIn.copy(
                            isLoadingCollections = false,
                            learningError = error.userMessage(),
                        )
                    }
                }
        }
    }

    /**
     * Only hides the detail; the collection list stays as it is.
     */
    fun closeCollection() {
        val current = state as? AppUiState.SignedIn ?: return
        state = current.copy(collectionDetail = null)
    }

    /**
     * After removal, the detail and the list are fetched one after the other, left to right, so
     * both reflect the removal. A failure in either call drops both results.
     */
    fun removeCollectionEntry(collectionId: Long, entryId: Long) {
        val current = state as? AppUiState.SignedIn ?: return
        val currentToken = token ?: return
        state = current.copy(isLoadingCollections = true)
        viewModelScope.launch {
            runCatching {
                api.removeCollectionEntry(currentToken, collectionId, entryId)
                api.collection(currentToken, collectionId) to api.collections(currentToken)
            }
                .onSuccess { (detail, collections) ->
                    (state as? AppUiState.SignedIn)?.let { signedIn ->
                        state = signedIn.copy(
                            collectionDetail = detail,
                            collections = collections,
                            isLoadingCollections = false,
                        )
                    }
                }
                .onFailure { error ->
                    (state as? AppUiState.SignedIn)?.let { signedIn ->
                        state = signedIn.copy(
                            isLoadingCollections = false,
                            learningError = error.userMessage(),
                        )
                    }
                }
        }
    }

    /**
     * Clears any previous question and result so an old answer never shows against the new
     * question.
     */
    fun openQuiz(entryId: Long, mode: String) {
        val current = state as? AppUiState.SignedIn ?: return
        val currentToken = token ?: return
        state = current.copy(
            quizQuestion = null,
            quizCorrect = null,
            isLoadingQuiz = true,
            learningError = null,
        )
        viewModelScope.launch {
            runCatching { api.quiz(currentToken, entryId, mode) }
                .onSuccess { question ->
                    (state as? AppUiState.SignedIn)?.let { signedIn ->
                        state = signedIn.copy(
                            quizQuestion = question,
                            isLoadingQuiz = false,
                        )
                    }
                }
                .onFailure { error ->
                    (state as? AppUiState.SignedIn)?.let { signedIn ->
                        state = signedIn.copy(
                            isLoadingQuiz = false,
                            learningError = error.userMessage(),
                        )
                    }
                }
        }
    }

    /**
     * Refuses to run while a request is running or once a result exists. Because quizCorrect stays
     * set until closeQuiz or openQuiz clears it, each question is submitted at most once after a
     * success. Both selectedEntryId and truthAnswer are always sent, defaulting to 0 and false,
     * along with the question's mode and shownEntryId.
     */
    fun submitQuiz(selectedEntryId: Long = 0, truthAnswer: Boolean = false) {
        val current = state as? AppUiState.SignedIn ?: return
        val question = current.quizQuestion ?: return
        val currentToken = token ?: return
        if (current.isLoadingQuiz || current.quizCorrect != null) return
        state = current.copy(isLoadingQuiz = true)
        viewModelScope.launch {
            runCatching {
                val correct = api.submitQuiz(
                    currentToken,
                    question.entry.id,
                    question.mode,
                    selectedEntryId,
                    question.shownEntryId,
                    truthAnswer,
                )
                // The plan is fetched after the answer, so it reflects this submission. Both calls
                // share one runCatching, so a failure in either leaves quizCorrect null and sets
                // learningError.
                correct to api.learningToday(currentToken)
            }
                .onSuccess { (correct, plan) ->
                    (state as? AppUiState.SignedIn)?.let { signedIn ->
                        state = signedIn.copy(
                            learningPlan = plan,
                            quizCorrect = correct,
                            isLoadingQuiz = false,
                        )
                    }
                }
                .onFailure { error ->
                    (state as? AppUiState.SignedIn)?.let { signedIn ->
                        state = signedIn.copy(
                            isLoadingQuiz = false,
                            learningError = error.userMessage(),
                        )
                    }
                }
        }
    }

    /**
     * Clearing quizCorrect here is what allows the next question to be submitted.
     */
    fun closeQuiz() {
        val current = state as? AppUiState.SignedIn ?: return
        state = current.copy(quizQuestion = null, quizCorrect = null, isLoadingQuiz = false)
    }

    /**
     * Replaces the plan wholesale; failures keep the old plan and set learningError.
     */
    fun refreshLearning() {
        val current = state as? AppUiState.SignedIn ?: return
        val currentToken = token ?: return
        state = current.copy(isLoadingLearning = true, learningError = null)
        viewModelScope.launch {
            runCatching { api.learningToday(currentToken) }
                .onSuccess { plan ->
                    (state as? AppUiState.SignedIn)?.let { signedIn ->
                        state = signedIn.copy(learningPlan = plan, isLoadingLearning = false)
                    }
                }
                .onFailure { error ->
                    (state as? AppUiState.SignedIn)?.let { signedIn ->
                        state = signedIn.copy(
                            isLoadingLearning = false,
                            learningError = error.userMessage(),
                        )
                    }
                }
        }
    }

    /**
     * The review, start and skip actions all route through performLearningAction, which marks the
     * entry busy and refreshes the plan afterwards.
     */
    fun reviewLearningEntry(entryId: Long, rating: String) {
        performLearningAction(entryId) { currentToken ->
            api.reviewEntry(currentToken, entryId, rating)
        }
    }

    fun startLearningEntry(entryId: Long) {
        performLearningAction(entryId) { currentToken ->
            api.startLearning(currentToken, entryId)
        }
    }

    fun skipLearningEntry(entryId: Long) {
        performLearningAction(entryId) { currentToken ->
            api.skipDailyItem(currentToken, entryId)
        }
    }

    /**
     * Saves the settings and then reloads today's plan, because the settings can change what the
     * plan contains.
     */
    fun saveLearningSettings(settings: LearningSettings) {
        val current = state as? AppUiState.SignedIn ?: return
        val currentToken = token ?: return
        state = current.copy(isSavingLearningSettings = true, learningError = null)
        viewModelScope.launch {
            runCatching {
                api.saveLearningSettings(currentToken, settings)
                api.learningToday(currentToken)
            }
                .onSuccess { plan ->
                    (state as? AppUiState.SignedIn)?.let { signedIn ->
                        state = signedIn.copy(
                            learningPlan = plan,
                            isSavingLearningSettings = false,
                        )
                    }
                }
                .onFailure { error ->
                    (state as? AppUiState.SignedIn)?.let { signedIn ->
                        state = signedIn.copy(
                            isSavingLearningSettings = false,
                            learningError = error.userMessage(),
                        )
                    }
                }
        }
    }

    /**
     * Values are clamped before saving; for example, hour 25 becomes 23 and minute -5 becomes 0.
     * This works only on the local store, so it needs no sign-in or token.
     */
    fun saveLearningReminder(settings: LearningReminderSettings) {
        val normalized = settings.copy(
            hour = settings.hour.coerceIn(0, 23),
            minute = settings.minute.coerceIn(0, 59),
        )
        reminderStore.save(normalized)
        reminderSettings = normalized
    }

    /**
     * learningActionEntryId names the entry being worked on. It also blocks every other learning
     * action until it clears, so only one runs at a time across all entries. Success or failure
     * both clear it, and the plan is reloaded only when the action succeeded.
     */
    private fun performLearningAction(entryId: Long, action: suspend (String) -> Unit) {
        val current = state as? AppUiState.SignedIn ?: return
        val currentToken = token ?: return
        if (current.learningActionEntryId != null) return
        state = current.copy(learningActionEntryId = entryId, learningError = null)
        viewModelScope.launch {
            runCatching {
                action(currentToken)
                api.learningToday(currentToken)
            }
                .onSuccess { plan ->
                    (state as? AppUiState.SignedIn)?.let { signedIn ->
                        state = signedIn.copy(
                            learningPlan = plan,
                            learningActionEntryId = null,
                        )
                    }
                }
                .onFailure { error ->
                    (state as? AppUiState.SignedIn)?.let { signedIn ->
                        state = signedIn.copy(
                            learningActionEntryId = null,
                            learningError = error.userMessage(),
                        )
                    }
                }
        }
    }

    /**
     * The server logout is attempted only with a non-blank token. Its failure is ignored, and the
     * local cleanup below always runs after it. isLoggingOut shows progress while waiting.
     */
    fun logout() {
        val current = state as? AppUiState.SignedIn ?: return
        val currentToken = token
        state = current.copy(isLoggingOut = true)
        viewModelScope.launch {
            runCatching {
                if (!currentToken.isNullOrBlank()) api.logout(currentToken)
            }
            token = null
            sessionStore.clear()
            entriesQuery = ""
            entriesCategorySlug = ""
            entriesTagSlug = ""
            // Bumping the generation makes any in-flight search or page reply stale, so it cannot
            // land after sign-out.
            entriesGeneration++
            state = AppUiState.SignedOut()
        }
    }

    /**
     * Without a stored token, the user is signed out immediately. With a cached user, the session
     * starts from cache at once, which lets the app open offline. The me call then confirms the
     * token in the background.
     */
    private fun restoreSession() {
        val storedToken = sessionStore.readToken()
        if (storedToken == null) {
            state = AppUiState.SignedOut()
            return
        }
        token = storedToken
        val cachedUser = sessionStore.readUser()
        if (cachedUser != null) {
            beginSession(storedToken, cachedUser)
        }
        viewModelScope.launch {
            runCatching { api.me(storedToken) }
                .onSuccess { user ->
                    sessionStore.saveSession(storedToken, user)
                    // If the cached session is already showing, only the user is replaced, keeping
                    // the loaded data. Otherwise, a full session is started.
                    val currentState = state as? AppUiState.SignedIn
                    if (currentState == null) beginSession(storedToken, user)
                    else state = currentState.copy(user = user)
                }
                .onFailure { error ->
                    if (error is ApiException && error.statusCode == 401) {
                        token = null
                        sessionStore.clear()
                        state = AppUiState.SignedOut()
                    } else if (cachedUser == null) {
                        state = AppUiState.SignedOut(
                            error = "通信できませんでした。接続後にもう一度ログインしてください。",
                        )
                    }
                }
        }
    }

    /**
     * The filters are reset and the generation is bumped before SignedIn is built, so results from
     * an earlier session's searches are dropped. Only daily, entries and learning get loading
     * flags, even though five requests start.
     */
    private fun beginSession(sessionToken: String, user: BiyoriUser) {
        token = sessionToken
        sessionStore.saveSession(sessionToken, user)
        entriesQuery = ""
        entriesCategorySlug = ""
        entriesTagSlug = ""
        entriesGeneration++
        state = AppUiState.SignedIn(
            user = user,
            isLoadingDaily = true,
            isLoadingEntries = true,
            isLoadingLearning = true,
        )
        viewModelScope.launch {
            // All five requests run concurrently as children of one coroutine. Each is wrapped in
            // runCatching, so one failure neither cancels the others nor escapes the await.
            val dailyRequest = async { runCatching { api.daily(sessionToken) } }
            // Entries are requested from page 0 with empty filters, matching the reset fields
            // above. If this fails, entriesPage falls back to 1.
            val entriesRequest = async { runCatching { api.entries("", sessionToken, "", "", 0) } }
            val taxonomyRequest = async { runCatching { api.taxonomy(sessionToken) } }
            val learningRequest = async { runCatching { api.learningToday(sessionToken) } }
            val collectionsRequest = async { runCatching { api.collections(sessionToken) } }
            val daily = dailyRequest.await()
            val entries = entriesRequest.await()
            val taxonomy = taxonomyRequest.await()
            val learningPlan = learningRequest.await()
            val collections = collectionsRequest.await()
            // State is read again only after every request has finished. A logout in the meantime
            // discards all results, and changes made meanwhile, such as a refreshed user, are
            // kept.
            val currentState = state as? AppUiState.SignedIn ?: return@launch
            // Only the first failure among daily, entries and taxonomy, in that order, becomes
            // error. A learning failure goes to learningError, and a collections failure silently
            // leaves an empty list.
            val loadError = listOfNotNull(
                daily.exceptionOrNull(),
                entries.exceptionOrNull(),
                taxonomy.exceptionOrNull(),
            ).firstOrNull()?.userMessage()
            state = currentState.copy(
                isLoadingDaily = false,
                daily = daily.getOrNull(),
                error = loadError,
                isLoadingEntries = false,
                entries = entries.getOrNull()?.entries.orEmpty(),
                entriesTotal = entries.getOrNull()?.total ?: 0,
                entriesPage = entries.getOrNull()?.page ?: 1,
                entriesHasMore = entries.getOrNull()?.hasMore ?: false,
                taxonomy = taxonomy.getOrNull() ?: TaxonomyCatalog(),
                isLoadingLearning = false,
                learningPlan = learningPlan.getOrNull(),
                learningError = learningPlan.exceptionOrNull()?.userMessage(),
                collections = collections.getOrNull().orEmpty(),
            )
        }
    }

    /**
     * A null or blank exception message falls back to a fixed generic connection message, so the
     * UI never shows an empty error.
     */
    private fun Throwable.userMessage(): String =
        message?.takeIf(String::isNotBlank)
            ?: "通信できませんでした。接続を確認して、もう一度お試しください。"

    /**
     * Exposes the same message mapping to other code in the module.
     */
    internal fun userMessage(error: Throwable): String = error.userMessage()

    /**
     * All values are milliseconds on the elapsedRealtime clock. With a 15 s loop and a 30 s
     * snooze, a dismissed optional update stays hidden for about two loop ticks and then reappears
     * on the next check.
     */
    private companion object {
        const val FOREGROUND_UPDATE_INTERVAL_MS = 15_000L
        const val OPTIONAL_UPDATE_SNOOZE_MS = 30_000L
        const val UPDATE_INTERACTION_THROTTLE_MS = 5_000L
    }

    /**
     * Builds the view model with its constructor dependencies. create ignores modelClass and casts
     * without checking, so it must only be asked for AppViewModel.
     */
    class Factory(
        private val api: BiyoriApi,
        private val sessionStore: SessionStore,
        private val reminderStore: LearningReminderSettingsStore,
        private val installedVersionCode: Int,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return AppViewModel(api, sessionStore, reminderStore, installedVersionCode) as T
        }
    }
}
