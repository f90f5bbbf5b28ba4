/*
 * Retrofit declarations for user-center calls: SMS codes, phone change and binding, QR codes,
 * wx-bind, log-off, address and profile editing, and user hash encoding and decoding. Every call
 * suspends and returns an ApiEnvelope of raw JsonElement, which leaves parsing to callers.
 */
package cn.elrozo.coach.data.user

import cn.elrozo.coach.data.network.ApiEnvelope
import com.google.gson.JsonElement
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface UserCenterApi {
    @POST("default/sms-code")
    suspend fun sendSmsCode(@Body params: Map<String, @JvmSuppressWildcards Any>): ApiEnvelope<JsonElement>

    @POST("user/up-phone")
    suspend fun editUserPhone(@Body params: Map<String, @JvmSuppressWildcards Any>): ApiEnvelope<JsonElement>

    /**
     * Binding uses GET, so the phone travels in the query string rather than a body.
     */
    @GET("user/bind-phone")
    suspend fun bindUser(@Query("phone") phone: String): ApiEnvelope<JsonElement>

    @GET("user/qr")
    suspend fun getLessonQr(): ApiEnvelope<JsonElement>

    /**
     * QueryMap expands each map entry into its own query parameter.
     */
    @GET("user/wx-bind")
    suspend fun getWxBind(@QueryMap params: Map<String, String>): ApiEnvelope<JsonElement>

    @POST("default/log-off")
    suspend fun logOffUser(@Body params: Map<String, @JvmSuppressWildcards Any>): ApiEnvelope<JsonElement>

    @GET("user/my-qr")
    suspend fun getMyQr(@Query("url") url: String): ApiEnvelope<JsonElement>

    @GET("user/info-name")
    suspend fun getAddressName(): ApiEnvelope<JsonElement>

    @POST("user/setup-data")
    suspend fun setupData(@Body params: Map<String, @JvmSuppressWildcards Any>): ApiEnvelope<JsonElement>

    @POST("user/editor")
    suspend fun editUserInfo(@Body params: Map<String, @JvmSuppressWildcards Any>): ApiEnvelope<JsonElement>

    /**
     * Unlike the other POSTs, this body is a typed UserHashRequest serialized by the converter.
     */
    @POST("user/en-hash")
    suspend fun getUserHashId(@Body request: UserHashRequest): ApiEnvelope<JsonElement>

    /**
     * Retrofit URL-encodes the hash as a query parameter.
     */
    @GET("user/de-hash")
    suspend fun deCodeUserHashId(@Query("hash") hash: String): ApiEnvelope<JsonElement>
}
