/*
 * Immutable display values for one manager; appliedAt is already a label.
 */
package cn.elrozo.coach.data.field

data class FieldManagerInfo(
    val nickname: String,
    val avatar: String,
    val phone: String,
    val appliedAt: String
)
