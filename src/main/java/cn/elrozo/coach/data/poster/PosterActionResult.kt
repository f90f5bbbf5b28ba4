/*
 * Holds the status, id and message returned by a poster action.
 */
package cn.elrozo.coach.data.poster

data class PosterActionResult(
    val status: String,
    val id: String,
    val message: String
)
