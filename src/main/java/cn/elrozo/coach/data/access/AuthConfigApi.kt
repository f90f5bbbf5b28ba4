/*
 * Retrofit endpoints for permission configuration and owned permissions. The owned-permissions
 * call forwards the caller's map as query parameters.
 */
package cn.elrozo.coach.data.access

import cn.elrozo.coach.data.network.ApiEnvelope
import com.google.gson.JsonElement
import retrofit2.http.GET
import retrofit2.http.QueryMap

interface AuthConfigApi {
    @GET("auth/cfg")
    suspend fun getAuthConfig(): ApiEnvelope<JsonElement>

    @GET("auth/own")
    suspend fun getMenuAuth(@QueryMap params: Map<String, String>): ApiEnvelope<JsonElement>
}
