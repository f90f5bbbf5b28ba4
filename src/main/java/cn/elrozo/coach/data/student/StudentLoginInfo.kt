/*
 * Holds a student's profile fields; the repository fills any missing field with an empty string.
 */
package cn.elrozo.coach.data.student

data class StudentLoginInfo(
    val nickname: String,
    val headPortrait: String,
    val createdAt: String,
)
