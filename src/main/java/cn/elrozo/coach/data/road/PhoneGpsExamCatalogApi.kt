/*
 * Declares Retrofit suspend calls for the exam route catalog, each returning its payload inside
 * ApiEnvelope.
 */
package cn.elrozo.coach.data.road

import cn.elrozo.coach.data.network.ApiEnvelope

import com.google.gson.JsonElement

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface PhoneGpsExamCatalogApi {
    /**
     * Retrofit drops null query values, so the city filter may use adcode, name, both or neither.
     */
    @GET("km3-route/exam-directory")
    suspend fun directory(
        @Query("city_adcode") cityAdcode: String? = null,
        @Query("city_name") cityName: String? = null,
    ): ApiEnvelope<PhoneGpsExamDirectory>

    @GET("km3-route/exam-detail")
    suspend fun detail(@Query("id") id: Long): ApiEnvelope<PhoneGpsRouteDetail>

    /**
     * The route list comes back as a raw JsonElement for the caller to parse.
     */
    @GET("km3-route/exam-list")
    suspend fun routes(@Query("field_id") fieldId: Long): ApiEnvelope<JsonElement>

    @POST("km3-route/usage")
    suspend fun usage(@Body event: PhoneGpsUsageEvent): ApiEnvelope<PhoneGpsUsageReceipt>
}
