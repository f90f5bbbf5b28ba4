/*
 * Holds the status text and user-facing message returned after marking messages read.
 */
package cn.elrozo.coach.data.message

data class MessageActionResult(
    val status: String,
    val message: String,
)
