package cn.elrozo.coach.data.statistics

/** 近7天访客：每天日期与访问次数 */
data class VisitorWeekPoint(
    val day: String,
    val visits: Int
)
