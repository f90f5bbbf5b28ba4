/*
 * Declares the Retrofit endpoints for password and SMS login, sending an SMS code, checking login,
 * logout and token refresh, each a suspend call returning an ApiEnvelope.
 */
package cn.elrozo.coach.data.auth

import cn.elrozo.coach.data.network.ApiEnvelope
import com.google.gson.JsonElement
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface AuthApi {
    @POST("default/user-login")
    suspend fun passwordLogin(@Body request: PasswordLoginRequest): ApiEnvelope<LoginPayload>

    @POST("default/login-sms")
    suspend fun phoneLogin(@Body request: PhoneLoginRequest): ApiEnvelope<LoginPayload>

    @POST("default/sms-code")
    suspend fun sendSmsCode(@Body request: SmsCodeRequest): ApiEnvelope<JsonElement>

    @GET("user/login-ck")
    suspend fun checkLogin(): ApiEnvelope<JsonElement>

    @GET("default/logout")
    suspend fun logout(): ApiEnvelope<JsonElement>

    @POST("default/refresh")
    suspend fun refreshToken(@Body request: RefreshTokenRequest): ApiEnvelope<JsonElement>
}
