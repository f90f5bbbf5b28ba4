/*
 * Holds the login response that Gson fills in; every field is nullable, so a missing key leaves
 * its field null.
 */
package cn.elrozo.coach.data.auth

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class LoginPayload(
    @SerializedName("access_token")
    val accessToken: String? = null,
    @SerializedName("refresh_token")
    val refreshToken: String? = null,
    @SerializedName("expiration_time")
    val expirationTime: Long? = null,
    val user: JsonObject? = null,
    val analysis: JsonObject? = null,
    val status: Int? = null,
    val msg: String? = null,
)
