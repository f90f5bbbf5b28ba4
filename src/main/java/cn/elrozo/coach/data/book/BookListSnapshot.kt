/*
 * Summarizes a booking list as a count and a single name.
 */
package cn.elrozo.coach.data.book

data class BookListSnapshot(
    val count: Int,
    val firstName: String,
)
