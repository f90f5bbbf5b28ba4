/*
 * One suspending Retrofit GET sends appid as a query parameter, defaulting to 1, and returns raw
 * JSON in an envelope for VersionRepository to parse.
 */
package cn.elrozo.coach.data.version

import cn.elrozo.coach.data.network.ApiEnvelope
import com.google.gson.JsonElement
import retrofit2.http.GET
import retrofit2.http.Query

interface VersionApi {
    @GET("ver/up")
    suspend fun getAppVersion(
        @Query("appid") appId: Int = 1,
    ): ApiEnvelope<JsonElement>
}
