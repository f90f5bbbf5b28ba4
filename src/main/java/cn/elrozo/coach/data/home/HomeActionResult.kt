/*
 * Holds a status string and a message text as one immutable value.
 */
package cn.elrozo.coach.data.home

data class HomeActionResult(
    val status: String,
    val message: String,
)
