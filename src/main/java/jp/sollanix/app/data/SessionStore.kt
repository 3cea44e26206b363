/*
 * Keeps the auth token and the logged-in user in a private SharedPreferences file. saveSession
 * writes every field in one edit, readToken and readUser read them back separately, and clear
 * empties the file.
 */
package jp.sollanix.app.data

import android.content.Context

/** セッション(token＋ログインユーザー)の保存役。 */
class SessionStore(context: Context) {
    private val preferences = context.getSharedPreferences("biyori_session", Context.MODE_PRIVATE)

    /**
     * A blank stored token counts as no token.
     */
    fun readToken(): String? = preferences.getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }

    fun readUser(): BiyoriUser? {
        val id = preferences.getLong(KEY_USER_ID, 0L)
        val username = preferences.getString(KEY_USERNAME, "") ?: ""
        // Missing keys fall back to 0 and an empty name, so an id of 0 or a blank username yields
        // null.
        if (id <= 0 || username.isBlank()) return null
        return BiyoriUser(
            id = id,
            username = username,
            email = preferences.getString(KEY_EMAIL, "") ?: "",
            isAdmin = preferences.getBoolean(KEY_IS_ADMIN, false),
        )
    }

    fun saveSession(token: String, user: BiyoriUser) {
        // apply updates memory at once and writes to disk asynchronously.
        preferences.edit()
            .putString(KEY_TOKEN, token)
            .putLong(KEY_USER_ID, user.id)
            .putString(KEY_USERNAME, user.username)
            .putString(KEY_EMAIL, user.email)
            .putBoolean(KEY_IS_ADMIN, user.isAdmin)
            .apply()
    }

    fun clear() {
        // Removes every key, the token included.
        preferences.edit().clear().apply()
    }

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_USER_ID = "user_id"
        const val KEY_USERNAME = "username"
        const val KEY_EMAIL = "email"
        const val KEY_IS_ADMIN = "is_admin"
    }
}
