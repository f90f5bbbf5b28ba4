/*
 * One cash history record, with its amount, date and status all kept as plain strings.
 */
package cn.elrozo.coach.data.cash

data class CashHistoryItem(
    val cashSn: String,
    val createdAt: String,
    val amount: String,
    val remark: String,
    val status: String,
    val statusText: String
)
