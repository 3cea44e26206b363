package jp.sollanix.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * Like performEntryAction, but refreshes only today's plan.
 */
internal fun AppViewModel.performLearningAction(
    action: suspend (String) -> Unit,
    sessionToken: String,
) {
    viewModelScope.launch {
        // Both paths clear pendingLearningAction; failures go to learningError rather than error.
        runCatching {
            action(sessionToken)
            api.learningToday(sessionToken)
        }
            .onSuccess { plan ->
                (state as? AppUiState.SignedIn)?.let {
                    state = it.copy(learningPlan = plan, pendingLearningAction = null)
                }
            }
            .onFailure { error ->
                (state as? AppUiState.SignedIn)?.let {
                    state = it.copy(pendingLearningAction = null, learningError = userMessage(error))
                }
            }
    }
}
