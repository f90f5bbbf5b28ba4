/*
 * Declares a Retrofit suspend call that fetches cash-out info as raw JSON in ApiEnvelope. Unlike
 * the CashApi paths, this path has no v1 prefix.
 */
package cn.elrozo.coach.data.cash

import cn.elrozo.coach.data.network.ApiEnvelope
import com.google.gson.JsonElement
import retrofit2.http.GET

interface CashInfoApi {
    @GET("user/cash-txt")
    suspend fun getCashOutInfo(): ApiEnvelope<JsonElement>
}
