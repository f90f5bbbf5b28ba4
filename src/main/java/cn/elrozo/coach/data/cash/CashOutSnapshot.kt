/*
 * Pairs a balance string with cash-out info text that is held as HTML.
 */
package cn.elrozo.coach.data.cash

data class CashOutSnapshot(
    val balance: String,
    val infoHtml: String
)
