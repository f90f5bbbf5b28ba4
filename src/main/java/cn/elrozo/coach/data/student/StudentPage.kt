/*
 * One page of a coach's students, together with the reported total count.
 */
package cn.elrozo.coach.data.student

data class StudentPage(
    val total: Int,
    val coachId: String,
    val items: List<StudentListItem>,
)
