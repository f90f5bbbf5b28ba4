/*
 * Declares the Retrofit booking endpoints as suspend calls, each returning an ApiEnvelope that
 * wraps raw Gson JsonElement data for callers to parse.
 */
package cn.elrozo.coach.data.book

import cn.elrozo.coach.data.network.ApiEnvelope
import com.google.gson.JsonElement
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface BookApi {
    @GET("v3/books/coachs")
    suspend fun getBookCoachs(): ApiEnvelope<JsonElement>

    @GET("v3/books/stu-list")
    suspend fun getUserBooks(): ApiEnvelope<JsonElement>

    @GET("v3/books/coach-list")
    suspend fun getCoachClass(
        @Query("day") day: String,
        @Query("id") coachId: String,
    ): ApiEnvelope<JsonElement>

    @POST("v3/books/status")
    suspend fun getBookStatus(
        @Body request: BookStatusRequest,
    ): ApiEnvelope<JsonElement>

    /**
     * The booking form goes as a caller-built string map in the request body, so the caller
     * chooses every field name.
     */
    @POST("v3/books/book")
    suspend fun submitBook(
        @Body params: Map<String, String>,
    ): ApiEnvelope<JsonElement>
}
