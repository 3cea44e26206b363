/*
 * Runs a caller-supplied collection change, refetches the collection list and writes the result or
 * an error message into the signed-in state.
 */
package jp.sollanix.app.ui

internal suspend fun changeCollections(
    action: suspend (String) -> Unit,
    sessionToken: String,
    model: AppViewModel,
) {
    // One runCatching covers both calls, so a failed action skips the refetch.
    runCatching {
        action(sessionToken)
        model.api.collections(sessionToken)
    }
        .onSuccess { collections ->
            val state = model.state
            // A state that is not SignedIn is left untouched.
            if (state is AppUiState.SignedIn) {
                model.state = state.copy(
                    collections = collections,
                    collectionDetail = null,
                    isLoadingCollections = false,
                )
            }
        }
        .onFailure { error ->
            val state = model.state
            if (state is AppUiState.SignedIn) {
                model.state = state.copy(
                    isLoadingCollections = false,
                    learningError = model.userMessage(error),
                )
            }
        }
}
