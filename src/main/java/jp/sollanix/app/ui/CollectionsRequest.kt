/*
 * Fetches collections with the session token, catching any thrown failure into a Result.
 */
package jp.sollanix.app.ui

suspend fun collectionsRequest(model: AppViewModel, sessionToken: String) =
    runCatching { model.api.collections(sessionToken) }
