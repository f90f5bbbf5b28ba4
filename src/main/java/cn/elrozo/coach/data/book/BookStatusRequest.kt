/*
 * Request body pairing a booking id with the status to set.
 */
package cn.elrozo.coach.data.book

data class BookStatusRequest(
    val id: String,
    val status: Int
)
