/*
 * Groups the cash history items that share a single date string.
 */
package cn.elrozo.coach.data.cash

data class CashHistorySection(
    val date: String,
    val items: List<CashHistoryItem>
)
