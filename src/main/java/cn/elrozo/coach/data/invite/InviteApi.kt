/*
 * Declares the invite screen's Retrofit calls. Three GETs return untyped Gson trees in the shared
 * envelope, and one POST sends a string-keyed map as its body.
 */
package cn.elrozo.coach.data.invite

import cn.elrozo.coach.data.network.ApiEnvelope
import com.google.gson.JsonElement
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface InviteApi {
    @GET("user/invite-msg")
    suspend fun getInviteMsg(): ApiEnvelope<JsonElement>

    @GET("user/c2s")
    suspend fun getQrCodeUrl2(): ApiEnvelope<JsonElement>

    @GET("user/phone-reg")
    suspend fun getQrCodeUrl(): ApiEnvelope<JsonElement>

    /**
     * JvmSuppressWildcards keeps the map's value type plain Any for Retrofit's converter lookup.
     */
    @POST("default/invite")
    suspend fun inviteUser(@Body params: Map<String, @JvmSuppressWildcards Any>): ApiEnvelope<JsonElement>
}
