/*
 * Carries the numeric status of a booking action along with its message text.
 */
package cn.elrozo.coach.data.book

data class BookActionResult(
    val status: Int,
    val message: String,
)
