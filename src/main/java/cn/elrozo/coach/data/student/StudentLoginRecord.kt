/*
 * One entry of the login list; missing fields become empty strings.
 */
package cn.elrozo.coach.data.student

data class StudentLoginRecord(
    val typeName: String,
    val km: String,
    val scores: String,
    val span: String,
    val createdAt: String,
)
