/*
 * Result of loadIncome: money totals kept as text, plus the first order page.
 */
package cn.elrozo.coach.data.income

data class IncomeSnapshot(
    val total: String,
    val todayMoney: String,
    val yesterdayMoney: String,
    val orderTotal: Int,
    val orders: List<IncomeOrder>,
)
