/*
 * Retrofit endpoints for a paged recruit-lead list and a single lead's phone number, each
 * returning its enveloped payload as a raw Gson tree.
 */
package cn.elrozo.coach.data.recruit

import cn.elrozo.coach.data.network.ApiEnvelope

import com.google.gson.JsonElement

import retrofit2.http.GET
import retrofit2.http.Query

interface RecruitApi {
    @GET("recruit/list")
    suspend fun getRecruitList(
        @Query("page") page: Int = 1,
        @Query("num") num: Int = 10,
        @Query("lat") lat: String = "23",
        @Query("lon") lon: String = "113"
    ): ApiEnvelope<JsonElement>

    @GET("recruit/phone")
    suspend fun getPhone(@Query("id") id: String): ApiEnvelope<JsonElement>
}
