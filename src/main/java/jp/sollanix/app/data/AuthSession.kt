/*
 * Pairs an authentication token string with the user it belongs to.
 */
package jp.sollanix.app.data

data class AuthSession(val token: String, val user: BiyoriUser)
