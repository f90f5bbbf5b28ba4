/*
 * Declares Retrofit suspend endpoints whose responses all arrive as an ApiEnvelope around a raw
 * Gson JsonElement, so callers must parse each payload themselves. Reads use GET, and the two
 * writes POST an untyped map as the request body.
 */
package cn.elrozo.coach.data.integral

import cn.elrozo.coach.data.network.ApiEnvelope
import com.google.gson.JsonElement
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface IntegralApi {

    @GET("jf/cfg")
    suspend fun getJfConfig(): ApiEnvelope<JsonElement>

    @GET("jf/rank")
    suspend fun getCoachRanking(): ApiEnvelope<JsonElement>

    @GET("jf/total")
    suspend fun getIntegral(): ApiEnvelope<JsonElement>

    @GET("jf/jfs")
    suspend fun getUserIntegrals(
        @Query("page") page: Int = 1,
        @Query("num") num: Int = 10
    ): ApiEnvelope<JsonElement>

    /**
     * JvmSuppressWildcards on the value type stops Kotlin from emitting a wildcard, so Retrofit
     * sees Map<String, Object> for this body.
     */
    @POST("jf/add")
    suspend fun addUserIntegral(@Body params: Map<String, @JvmSuppressWildcards Any>): ApiEnvelope<JsonElement>

    @POST("jf/up")
    suspend fun updateJf(@Body params: Map<String, @JvmSuppressWildcards Any>): ApiEnvelope<JsonElement>

    @GET("user/earn")
    suspend fun getEarn(): ApiEnvelope<JsonElement>
}
