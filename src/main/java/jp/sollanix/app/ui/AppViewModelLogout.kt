/*
 * Server logout errors are swallowed, and the token, stored session and UI state are reset
 * regardless.
 */
package jp.sollanix.app.ui

internal suspend fun logout(sessionToken: String?, model: AppViewModel) {
    if (sessionToken != null) runCatching { model.api.logout(sessionToken) }
    model.token = null
    model.sessionStore.clear()
    model.state = AppUiState.SignedOut()
}
