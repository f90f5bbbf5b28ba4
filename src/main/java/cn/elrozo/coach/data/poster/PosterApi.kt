/*
 * Retrofit suspend endpoints for poster data; each one returns its reply as an ApiEnvelope of raw
 * JsonElement, which callers must parse themselves.
 */
package cn.elrozo.coach.data.poster

import cn.elrozo.coach.data.network.ApiEnvelope
import com.google.gson.JsonElement
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface PosterApi {
    @POST("crede/stus")
    suspend fun getStudentList(@Body params: Map<String, @JvmSuppressWildcards Any?>): ApiEnvelope<JsonElement>

    @GET("crede/info")
    suspend fun getPosterInfo(@Query("id") posterId: String): ApiEnvelope<JsonElement>

    @POST("crede/add-crede")
    suspend fun savePoster(@Body params: Map<String, @JvmSuppressWildcards Any?>): ApiEnvelope<JsonElement>

    @GET("poster/dates")
    suspend fun getMaterialDates(@Query("limit") limit: Int): ApiEnvelope<JsonElement>

    /**
     * Uses the same poster/dates path as getMaterialDates, but sends daily=1 and limit=7 unless
     * callers override them.
     */
    @GET("poster/dates")
    suspend fun getDailyFeed(
        @Query("daily") daily: Int = 1,
        @Query("limit") limit: Int = 7
    ): ApiEnvelope<JsonElement>

    @GET("poster/index")
    suspend fun getMaterials(@Query("date") date: String): ApiEnvelope<JsonElement>

    /**
     * Uses the same poster/index path as getMaterials, but queries by id instead of date.
     */
    @GET("poster/index")
    suspend fun getAuthorizedMaterial(@Query("id") posterId: String): ApiEnvelope<JsonElement>

    /**
     * Sends the file together with md5, title and type as separate multipart text parts.
     */
    @Multipart
    @POST("file/upload")
    suspend fun uploadPoster(
        @Part file: MultipartBody.Part,
        @Part("md5") md5: RequestBody,
        @Part("title") title: RequestBody,
        @Part("type") type: RequestBody
    ): ApiEnvelope<JsonElement>
}
