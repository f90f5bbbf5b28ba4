/*
 * One visitor entry; createdAtEpochSeconds is 0 when created_at is missing.
 */
package cn.elrozo.coach.data.statistics

data class VisitorRecord(
    val nickname: String,
    val avatarUrl: String,
    val city: String,
    val createdAtEpochSeconds: Long,
)
