/*
 * Declares further Retrofit login and phone-check endpoints, each taking its query parameters as a
 * map.
 */
package cn.elrozo.coach.data.auth

import cn.elrozo.coach.data.network.ApiEnvelope
import com.google.gson.JsonElement
import retrofit2.http.GET
import retrofit2.http.QueryMap

interface AuthV1Api {
    @GET("wx/app")
    suspend fun wechartLogin(@QueryMap params: Map<String, String>): ApiEnvelope<LoginPayload>

    @GET("wx/cd")
    suspend fun wxLogin(@QueryMap params: Map<String, String>): ApiEnvelope<LoginPayload>

    @GET("user/phone-ck")
    suspend fun checkPhone(@QueryMap params: Map<String, String>): ApiEnvelope<JsonElement>
}
