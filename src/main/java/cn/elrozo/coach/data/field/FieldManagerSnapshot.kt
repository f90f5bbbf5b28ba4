/*
 * Result of FieldManagerRepository.load: an optional manager plus two flags.
 */
package cn.elrozo.coach.data.field

data class FieldManagerSnapshot(
    val manager: FieldManagerInfo?,
    val isManager: Boolean,
    val applied: Boolean
)
