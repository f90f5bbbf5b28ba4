/*
 * Record total and page combined with month, yesterday, today and weekly visit counts.
 */
package cn.elrozo.coach.data.statistics

data class VisitorStatisticsSnapshot(
    val totalCount: Int,
    val monthVisits: Int,
    val yesterdayVisits: Int,
    val todayVisits: Int,
    val week: List<VisitorWeekPoint>,
    val records: List<VisitorRecord>,
)
