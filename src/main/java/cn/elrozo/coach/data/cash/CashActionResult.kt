/*
 * Pairs a status string with a message about the outcome of a cash action.
 */
package cn.elrozo.coach.data.cash

data class CashActionResult(
    val status: String,
    val message: String
)
