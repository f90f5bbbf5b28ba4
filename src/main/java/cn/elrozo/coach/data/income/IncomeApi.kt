/*
 * Declares two Retrofit GET calls, one for summary totals and one for a paged order list. Each
 * returns raw JSON inside ApiEnvelope for IncomeRepository to parse.
 */
package cn.elrozo.coach.data.income

import cn.elrozo.coach.data.network.ApiEnvelope
import com.google.gson.JsonElement
import retrofit2.http.GET
import retrofit2.http.Query

interface IncomeApi {
    @GET("v1/user/top-info")
    suspend fun getTopInfo(@Query("city_id") cityId: String?, @Query("cache") cache: Int = 700): ApiEnvelope<JsonElement>

    @GET("v1/order/center")
    suspend fun getCoachOrderList(@Query("page") page: Int = 1, @Query("num") num: Int = 10): ApiEnvelope<JsonElement>
}
