/*
 * Body for password login: Gson sends password under the key pwd, and group defaults to u-coach.
 */
package cn.elrozo.coach.data.auth

import com.google.gson.annotations.SerializedName

data class PasswordLoginRequest(
    val username: String,
    @SerializedName("pwd")
    val password: String,
    val group: String = "u-coach",
    @SerializedName("oauth_client_user_id")
    val oauthClientUserId: String,
)
