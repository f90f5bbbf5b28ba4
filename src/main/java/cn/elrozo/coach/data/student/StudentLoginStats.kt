/*
 * Pairs the student profile with the login records, which may be an empty list.
 */
package cn.elrozo.coach.data.student

data class StudentLoginStats(
    val info: StudentLoginInfo,
    val records: List<StudentLoginRecord>,
)
