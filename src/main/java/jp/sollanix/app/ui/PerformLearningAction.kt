/*
 * Runs a learning action with the session token, then reloads today's learning plan so the stored
 * plan reflects the action. Only a signed-in state is updated, so a sign-out during the coroutine
 * drops the outcome.
 */
package jp.sollanix.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

internal fun AppViewModel.performLearningAction(
    action: suspend (String) -> Unit,
    sessionToken: String,
) {
    viewModelScope.launch {
        // Both paths clear learningActionEntryId; failures go to learningError rather than error.
        runCatching {
            // A throw here skips the reload, leaving the previous plan in state.
            action(sessionToken)
            api.learningToday(sessionToken)
        }
            .onSuccess { plan ->
                (state as? AppUiState.SignedIn)?.let {
                    state = it.copy(learningPlan = plan, learningActionEntryId = null)
                }
            }
            .onFailure { error ->
                (state as? AppUiState.SignedIn)?.let {
                    state = it.copy(learningActionEntryId = null, learningError = userMessage(error))
                }
            }
    }
}
