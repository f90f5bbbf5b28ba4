/*
 * Declares Retrofit endpoints whose paths are relative to the client's base URL. Every call
 * suspends and returns an ApiEnvelope wrapping a raw JsonElement, so callers parse each payload
 * themselves.
 */
package cn.elrozo.coach.data.home

import cn.elrozo.coach.data.network.ApiEnvelope
import com.google.gson.JsonElement
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.QueryMap

interface HomeApi {
    @GET("index/index")
    suspend fun getIndexData(): ApiEnvelope<JsonElement>

    @GET("index/banner")
    suspend fun getIndexBanner(): ApiEnvelope<JsonElement>

    @GET("user/km-apply")
    suspend fun getKmApply(@QueryMap params: Map<String, String>): ApiEnvelope<JsonElement>

    @GET("index/t")
    suspend fun sendNotice(@QueryMap params: Map<String, String>): ApiEnvelope<JsonElement>

    @POST("user/share-anyl")
    suspend fun shareAnyl(@Body params: Map<String, @JvmSuppressWildcards Any?>): ApiEnvelope<JsonElement>
}
