/*
 * Exception that carries a numeric status code and an error-code string alongside its message.
 */
package jp.sollanix.app.data

class ApiException(
    val statusCode: Int,
    val errorCode: String,
    override val message: String
) : Exception(message)
