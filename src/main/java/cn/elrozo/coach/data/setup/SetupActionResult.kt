/*
 * Holds a status string and a message string from a setup action.
 */
package cn.elrozo.coach.data.setup

data class SetupActionResult(
    val status: String,
    val message: String,
)
