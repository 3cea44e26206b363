/*
 * Fetches today's learning data for the token, catching any thrown failure into a Result.
 */
package jp.sollanix.app.ui

suspend fun learningRequest(model: AppViewModel, sessionToken: String) =
    runCatching { model.api.learningToday(sessionToken) }
