/*
 * Fetches entries with a fixed empty first argument, catching failures into a Result.
 */
package jp.sollanix.app.ui

suspend fun entriesRequest(model: AppViewModel, sessionToken: String) =
    runCatching { model.api.entries("", sessionToken) }
