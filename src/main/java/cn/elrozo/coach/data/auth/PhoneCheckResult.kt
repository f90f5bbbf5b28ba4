/*
 * Plain holder for a phone check outcome; every field is non-null.
 */
package cn.elrozo.coach.data.auth

data class PhoneCheckResult(
    val status: Int,
    val message: String,
    val userJson: String,
    val nickname: String,
    val avatarUrl: String,
)
