/*
 * Declares three Retrofit GET calls, each returning raw JSON wrapped in ApiEnvelope and each
 * sending a km query value; cities are queried by province id and fields by city id.
 */
package cn.elrozo.coach.data.field

import cn.elrozo.coach.data.network.ApiEnvelope
import com.google.gson.JsonElement
import retrofit2.http.GET
import retrofit2.http.Query

interface FieldApi {
    @GET("provinces/side")
    suspend fun getProvinces(@Query("km") km: Int): ApiEnvelope<JsonElement>

    @GET("provinces/side-citys")
    suspend fun getCitys(
        @Query("pid") provinceId: String,
        @Query("km") km: Int
    ): ApiEnvelope<JsonElement>

    @GET("provinces/side-fields")
    suspend fun getFields(
        @Query("city_id") cityId: String,
        @Query("km") km: Int
    ): ApiEnvelope<JsonElement>
}
