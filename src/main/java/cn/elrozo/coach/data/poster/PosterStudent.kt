/*
 * Read-only student record of id, nickname and phone, compared field by field.
 */
package cn.elrozo.coach.data.poster

data class PosterStudent(
    val id: String,
    val nickname: String,
    val phone: String
)
