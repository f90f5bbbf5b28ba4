/*
 * Holds a status and a message together, both kept as plain strings.
 */
package cn.elrozo.coach.data.integral

data class IntegralActionResult(
    val status: String,
    val message: String
)
