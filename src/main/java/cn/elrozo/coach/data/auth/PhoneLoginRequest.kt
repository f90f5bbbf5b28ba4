/*
 * Body for SMS login, pairing the phone with its received code; group defaults to phone-coach.
 */
package cn.elrozo.coach.data.auth

import com.google.gson.annotations.SerializedName

data class PhoneLoginRequest(
    val phone: String,
    val code: String,
    val group: String = "phone-coach",
    @SerializedName("oauth_client_user_id")
    val oauthClientUserId: String,
)
