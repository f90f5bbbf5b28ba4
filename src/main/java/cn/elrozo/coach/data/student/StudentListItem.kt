/*
 * Flat value for one student row, with every field kept as text.
 */
package cn.elrozo.coach.data.student

data class StudentListItem(
    val memberId: String,
    val nickname: String,
    val avatarUrl: String,
    val createdAt: String,
    val status: String
)
