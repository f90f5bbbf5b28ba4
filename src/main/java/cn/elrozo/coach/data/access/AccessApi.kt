/*
 * Retrofit endpoints that return enveloped raw JSON for the account's authorization list and VIP
 * details.
 */
package cn.elrozo.coach.data.access

import cn.elrozo.coach.data.network.ApiEnvelope
import com.google.gson.JsonElement
import retrofit2.http.GET

interface AccessApi {
    @GET("v3/my/auth-list")
    suspend fun getAuthList(): ApiEnvelope<JsonElement>

    @GET("v3/my/get-vip")
    suspend fun getVip(): ApiEnvelope<JsonElement>
}
