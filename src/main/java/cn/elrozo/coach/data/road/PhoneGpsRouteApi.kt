/*
 * Declares Retrofit suspend calls for the phone GPS route service: paged listing, detail by
 * numeric id, submit, delete and voice template lookup. Every response arrives wrapped in
 * ApiEnvelope, which callers unwrap themselves.
 */
package cn.elrozo.coach.data.road

import cn.elrozo.coach.data.network.ApiEnvelope
import com.google.gson.JsonElement
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Phone GPS road model API for the KM3 product line.
 */
interface PhoneGpsRouteApi {
    /**
     * The list payload stays a raw JsonElement, so the caller must parse it; Retrofit leaves null
     * status or field_id out of the query.
     */
    @GET("km3-route/list")
    suspend fun list(
        @Query("product_line") productLine: String = "phone_gps",
        @Query("status") status: String? = null,
        @Query("field_id") fieldId: Long? = null,
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 50,
    ): ApiEnvelope<JsonElement>

    @GET("km3-route/detail")
    suspend fun detail(@Query("id") id: Long): ApiEnvelope<PhoneGpsRouteDetail>

    /**
     * Submit and delete send JSON request bodies, while the other calls pass only query
     * parameters.
     */
    @POST("km3-route/submit")
    suspend fun submit(@Body request: PhoneGpsRouteSubmitRequest): ApiEnvelope<PhoneGpsRouteSubmitResult>

    @POST("km3-route/delete")
    suspend fun deleteRoute(@Body request: PhoneGpsRouteDeleteRequest): ApiEnvelope<PhoneGpsRouteDeleteResult>

    @GET("km3-route/voice-templates")
    suspend fun voiceTemplates(
        @Query("product_line") productLine: String = "phone_gps",
    ): ApiEnvelope<PhoneGpsVoiceTemplateResponse>
}
