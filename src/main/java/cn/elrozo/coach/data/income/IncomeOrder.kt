/*
 * One parsed order row; any field missing from the JSON holds an empty string.
 */
package cn.elrozo.coach.data.income

data class IncomeOrder(
    val id: String,
    val title: String,
    val logoUrl: String,
    val commission: String,
    val nickname: String,
    val avatarUrl: String,
    val payTime: String,
)
