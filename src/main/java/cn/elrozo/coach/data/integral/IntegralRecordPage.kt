/*
 * A page of records carrying a total points string and a separate integer total.
 */
package cn.elrozo.coach.data.integral

data class IntegralRecordPage(
    val totalPoints: String,
    val total: Int,
    val items: List<IntegralRecord>
)
