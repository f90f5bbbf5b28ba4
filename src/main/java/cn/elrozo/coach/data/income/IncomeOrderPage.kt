/*
 * One page of orders, with a total that falls back to the number of list entries.
 */
package cn.elrozo.coach.data.income

data class IncomeOrderPage(
    val total: Int,
    val items: List<IncomeOrder>,
)
