/*
 * Holds a phone number for an SMS code request, with the type defaulting to 2.
 */
package cn.elrozo.coach.data.auth

data class SmsCodeRequest(
    val phone: String,
    val type: Int = 2,
)
