/*
 * Holds one booking entry as display text plus a numeric status code.
 */
package cn.elrozo.coach.data.book

data class BookClassItem(
    val id: String,
    val nickname: String,
    val avatarUrl: String,
    val kmText: String,
    val message: String,
    val status: Int,
    val statusText: String,
)
