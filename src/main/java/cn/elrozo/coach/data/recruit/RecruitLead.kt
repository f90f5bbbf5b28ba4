/*
 * One recruit lead mapped from a list-endpoint JSON object.
 */
package cn.elrozo.coach.data.recruit

data class RecruitLead(
    val id: String,
    val name: String,
    val avatarUrl: String,
    val driverType: String,
    val address: String
)
