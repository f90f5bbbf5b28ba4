/*
 * Declares two suspending Retrofit GET calls; each sends the caller's map as query parameters and
 * returns an ApiEnvelope holding raw JSON, leaving parsing to the caller.
 */
package cn.elrozo.coach.data.user

import cn.elrozo.coach.data.network.ApiEnvelope
import com.google.gson.JsonElement
import retrofit2.http.GET
import retrofit2.http.QueryMap

interface UserCenterV1Api {
    @GET("wx/bind-wx")
    suspend fun bindWx(
        @QueryMap params: Map<String, String>,
    ): ApiEnvelope<JsonElement>

    @GET("wx/bind2")
    suspend fun phoneBindWechat(
        @QueryMap params: Map<String, String>,
    ): ApiEnvelope<JsonElement>
}
