/*
 * Retrofit GET endpoints for paged coach student lists, both returning untyped JSON envelopes that
 * callers must parse.
 */
package cn.elrozo.coach.data.student

import cn.elrozo.coach.data.network.ApiEnvelope
import com.google.gson.JsonElement
import retrofit2.http.GET
import retrofit2.http.Query

interface StudentApi {
    /**
     * type is sent as given; the defaults request page 1 with 10 items and cacheTm -1.
     */
    @GET("v1/coach/stus")
    suspend fun getStuList(
        @Query("type") type: String,
        @Query("page") page: Int = 1,
        @Query("num") num: Int = 10,
        @Query("cacheTm") cacheTm: Int = -1
    ): ApiEnvelope<JsonElement>

    @GET("v1/coach/bm")
    suspend fun getBmList(
        @Query("page") page: Int = 1,
        @Query("num") num: Int = 10,
        @Query("cacheTm") cacheTm: Int = -1
    ): ApiEnvelope<JsonElement>
}
