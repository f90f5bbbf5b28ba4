/*
 * Unchecked exception carrying the server's status code alongside its message.
 */
package cn.elrozo.coach.data.network

class ApiException(
    val code: Int,
    override val message: String
) : RuntimeException(message)
