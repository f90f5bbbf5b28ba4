/*
 * Retrofit declaration of the single GET k2/banner call, returning the raw JSON envelope.
 */
package cn.elrozo.coach.data.teach

import cn.elrozo.coach.data.network.ApiEnvelope

import com.google.gson.JsonElement

import retrofit2.http.GET

interface TeachApi {
    @GET("k2/banner")
    suspend fun getBanner2(): ApiEnvelope<JsonElement>
}
