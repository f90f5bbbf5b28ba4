/*
 * User profile values. The last four fields default to empty strings, so callers may omit the
 * address name and location ids.
 */
package cn.elrozo.coach.data.user

data class UserCenterProfile(
    val nickname: String,
    val phone: String,
    val schoolName: String,
    val avatarUrl: String,
    val realName: String,
    val address: String,
    val about: String,
    val addressName: String = "",
    val provinceId: String = "",
    val cityId: String = "",
    val schoolId: String = "",
)
