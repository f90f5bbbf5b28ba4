/*
 * Declares suspend Retrofit endpoints for reading and changing a field's start voices and lights.
 * Each GET sends the field id as the field_id query parameter, and each POST sends a map as the
 * request body. Every call returns an ApiEnvelope around a raw JsonElement, so callers must parse
 * the payload themselves.
 */
package cn.elrozo.coach.data.setup

import cn.elrozo.coach.data.network.ApiEnvelope
import com.google.gson.JsonElement
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface SetupApi {
    @GET("field/starts")
    suspend fun getStartVoice(
        @Query("field_id") fieldId: String,
    ): ApiEnvelope<JsonElement>

    @GET("field/answers")
    suspend fun getLightAnswers(
        @Query("field_id") fieldId: String,
    ): ApiEnvelope<JsonElement>

    @GET("field/lights")
    suspend fun getLight(
        @Query("field_id") fieldId: String,
    ): ApiEnvelope<JsonElement>

    @POST("field/add-start")
    suspend fun saveStartVoice(
        @Body params: Map<String, @JvmSuppressWildcards Any>,
    ): ApiEnvelope<JsonElement>

    @POST("field/del-start")
    suspend fun deleteStartVoice(
        @Body params: Map<String, @JvmSuppressWildcards Any>,
    ): ApiEnvelope<JsonElement>

    @POST("field/add-light")
    suspend fun saveLight(
        @Body params: Map<String, @JvmSuppressWildcards Any>,
    ): ApiEnvelope<JsonElement>

    @POST("field/del-light")
    suspend fun deleteLight(
        @Body params: Map<String, @JvmSuppressWildcards Any>,
    ): ApiEnvelope<JsonElement>
}
