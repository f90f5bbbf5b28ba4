/*
 * Flat value for one row of the signup list, with every field held as text.
 */
package cn.elrozo.coach.data.student

data class SignupListItem(
    val studentName: String,
    val driverType: String,
    val address: String,
    val message: String,
    val nickname: String,
    val createdAt: String,
    val avatarUrl: String
)
