/*
 * Declares the Retrofit endpoints for the chat message list, a single message's info, and marking
 * messages read. Each call suspends and returns the raw JSON payload inside an ApiEnvelope for
 * MessageRepository to parse.
 */
package cn.elrozo.coach.data.message

import cn.elrozo.coach.data.network.ApiEnvelope
import com.google.gson.JsonElement
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface MessageApi {
    @GET("chat/index")
    suspend fun getNewsList(
        @Query("page") page: Int = 1,
        @Query("num") num: Int = 20,
    ): ApiEnvelope<JsonElement>

    @GET("chat/info")
    suspend fun getNewsInfo(
        @Query("id") id: String,
    ): ApiEnvelope<JsonElement>

    @GET("chat/up-read")
    suspend fun setNewsStatus(
        @QueryMap params: Map<String, String>,
    ): ApiEnvelope<JsonElement>
}
