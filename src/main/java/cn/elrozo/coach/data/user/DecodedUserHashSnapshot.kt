/*
 * Plain value holder for a member id, phone number and nickname.
 */
package cn.elrozo.coach.data.user

data class DecodedUserHashSnapshot(
    val memberId: String,
    val phone: String,
    val nickname: String,
)
