/*
 * Immutable value holding one bound student's id, display nickname and avatar URL.
 */
package cn.elrozo.coach.data.student

data class BoundStudent(
    val id: String,
    val nickname: String,
    val avatarUrl: String
)
