/*
 * Fetches the taxonomy with the session token, catching any thrown failure into a Result.
 */
package jp.sollanix.app.ui

suspend fun taxonomyRequest(model: AppViewModel, sessionToken: String) =
    runCatching { model.api.taxonomy(sessionToken) }
