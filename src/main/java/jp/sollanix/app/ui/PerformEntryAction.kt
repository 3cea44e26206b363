/*
 * Runs an entry action in the view model's scope, then fetches that entry's detail and today's
 * learning plan with the same session token, all in one coroutine. On success it stores the plan,
 * the detail and the detail's collections and clears the working flag; any failure clears the flag
 * and records a user message instead.
 */
package jp.sollanix.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

internal fun AppViewModel.performEntryAction(
    action: suspend (String) -> Unit,
    sessionToken: String,
    magicId: String,
) {
    viewModelScope.launch {
        // A throw from the action skips both fetches, so the stored detail and plan stay as they
        // were.
        runCatching {
            action(sessionToken)
            val detail = api.entryDetail(sessionToken, magicId, false)
            val learningPlan = api.learningToday(sessionToken)
            detail to learningPlan
        }
            .onSuccess { (detail, learningPlan) ->
                (state as? AppUiState.SignedIn)?.let {
                    state = it.copy(
                        learningPlan = learningPlan,
                        entryDetail = detail,
                        collections = detail.collections,
                        isEntryActionWorking = false,
                    )
                }
            }
            .onFailure { error ->
                (state as? AppUiState.SignedIn)?.let {
                    state = it.copy(isEntryActionWorking = false, error = userMessage(error))
                }
            }
    }
}
