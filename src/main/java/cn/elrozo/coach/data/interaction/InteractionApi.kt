/*
 * Declares one Retrofit GET that takes a field id and phone as query parameters and returns a raw
 * Gson tree inside the shared envelope.
 */
package cn.elrozo.coach.data.interaction

import cn.elrozo.coach.data.network.ApiEnvelope
import com.google.gson.JsonElement
import retrofit2.http.GET
import retrofit2.http.Query

interface InteractionApi {
    @GET("v1/k3/hb")
    suspend fun getHb(
        @Query("field_id") fieldId: String,
        @Query("phone") phone: String,
        @Query("cacheTm") cacheTm: Int = -1,
    ): ApiEnvelope<JsonElement>
}
