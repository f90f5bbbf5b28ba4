/*
 * Body for token refresh; group has no default, so every caller must supply it.
 */
package cn.elrozo.coach.data.auth

import com.google.gson.annotations.SerializedName

data class RefreshTokenRequest(
    @SerializedName("refresh_token")
    val refreshToken: String,
    val group: String,
)
