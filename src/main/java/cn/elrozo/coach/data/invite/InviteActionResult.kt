/*
 * Carries a status string and a message as one immutable value.
 */
package cn.elrozo.coach.data.invite

data class InviteActionResult(
    val status: String,
    val message: String,
)
