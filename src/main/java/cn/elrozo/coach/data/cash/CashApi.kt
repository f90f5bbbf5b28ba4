/*
 * Declares Retrofit suspend calls for the balance, the cash history and a coach deposit request.
 * Each call returns a raw JSON payload in ApiEnvelope for callers to parse.
 */
package cn.elrozo.coach.data.cash

import cn.elrozo.coach.data.network.ApiEnvelope
import com.google.gson.JsonElement
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface CashApi {
    @GET("v1/user/balance")
    suspend fun getCashOutNumber(): ApiEnvelope<JsonElement>

    @GET("v1/cash/list")
    suspend fun getCashOutHistory(): ApiEnvelope<JsonElement>

    @POST("v1/coach/deposit")
    suspend fun coachCashOut(@Body params: Map<String, @JvmSuppressWildcards Any?>): ApiEnvelope<JsonElement>
}
