/*
 * A page of leads plus a count, which falls back to their number.
 */
package cn.elrozo.coach.data.recruit

data class RecruitSnapshot(
    val count: Int,
    val items: List<RecruitLead>
)
