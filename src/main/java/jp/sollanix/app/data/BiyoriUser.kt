/*
 * User record holding a numeric id, username, email and admin flag.
 */
package jp.sollanix.app.data

data class BiyoriUser(val id: Long, val username: String, val email: String, val isAdmin: Boolean)
