/*
 * Fetches daily data with the session token, catching any thrown failure into a Result.
 */
package jp.sollanix.app.ui

suspend fun dailyRequest(model: AppViewModel, sessionToken: String) =
    runCatching { model.api.daily(sessionToken) }
