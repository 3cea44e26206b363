/*
 * Removes history, then reloads the history entries and today's learning plan into the signed-in
 * state, clearing the loading flag either way.
 */
package jp.sollanix.app.ui

internal suspend fun changeHistory(entryId: Long?, model: AppViewModel, sessionToken: String) {
    runCatching {
        // A null entry id clears the whole history.
        if (entryId == null) model.api.clearHistory(sessionToken) else model.api.deleteHistoryEntry(sessionToken, entryId)
        // Both reloads run in sequence inside runCatching, so if either fails, both results are
        // discarded and learningError is set.
        model.api.personalEntries(sessionToken, "history") to model.api.learningToday(sessionToken)
    }.onSuccess { (history, plan) ->
        val signedIn = model.state as? AppUiState.SignedIn
        if (signedIn != null) {
            model.state = signedIn.copy(learningPlan = plan, personalEntries = history, isLoadingPersonal = false)
        }
    }.onFailure {
        // On failure, the previous entries and plan are kept.
        val signedIn = model.state as? AppUiState.SignedIn
        if (signedIn != null) {
            model.state = signedIn.copy(isLoadingPersonal = false, learningError = model.userMessage(it))
        }
    }
}
