/*
 * Retrofit endpoints that return raw JSON inside ApiEnvelope, leaving unwrapping and parsing to
 * StatisticsRepository.
 */
package cn.elrozo.coach.data.statistics

import cn.elrozo.coach.data.network.ApiEnvelope

import com.google.gson.JsonElement

import retrofit2.http.GET
import retrofit2.http.Query

interface StatisticsApi {
    @GET("data/list")
    suspend fun getDataList(
        @Query("page") page: Int,
        @Query("num") pageSize: Int,
    ): ApiEnvelope<JsonElement>

    /**
     * Calling without an argument still sends cacheTm=-1 as a query parameter.
     */
    @GET("data/zy")
    suspend fun getDataZy(
        @Query("cacheTm") cacheTm: Int = -1,
    ): ApiEnvelope<JsonElement>
}
