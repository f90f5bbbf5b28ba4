/*
 * Pairs a numeric status with a message about the outcome of a user action.
 */
package cn.elrozo.coach.data.user

data class UserActionResult(
    val status: Int,
    val message: String,
)
