/*
 * The outcome of a road action: a status, a message, and an id that defaults to empty.
 */
package cn.elrozo.coach.data.road

data class RoadActionResult(
    val status: String,
    val message: String,
    val id: String = "",
)
