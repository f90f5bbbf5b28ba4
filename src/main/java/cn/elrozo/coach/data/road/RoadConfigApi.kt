/*
 * Retrofit declarations for the lky items, rules, voice and random-light endpoints, each a suspend
 * call returning an ApiEnvelope whose payload stays a raw Gson JsonElement for callers to parse.
 */
package cn.elrozo.coach.data.road

import cn.elrozo.coach.data.network.ApiEnvelope
import com.google.gson.JsonElement
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface RoadConfigApi {
    /**
     * Both queries are nullable and default to null, and Retrofit omits a null query parameter, so
     * a bare call sends neither.
     */
    @GET("lky/items")
    suspend fun getProjectList(@Query("km") km: Int? = null, @Query("cacheTm") cacheTm: Int? = null): ApiEnvelope<JsonElement>
    @GET("lky/item-list")
    suspend fun getLkyItems(): ApiEnvelope<JsonElement>
    /**
     * JvmSuppressWildcards keeps the map's value type as Any? instead of a Java wildcard, which
     * Retrofit requires to pick a body converter.
     */
    @POST("lky/rules-save")
    suspend fun saveLkyItem(@Body params: Map<String, @JvmSuppressWildcards Any?>): ApiEnvelope<JsonElement>
    @GET("lky/get-voice")
    suspend fun getVoice(@QueryMap options: Map<String, String>): ApiEnvelope<JsonElement>
    @GET("lky/rules")
    suspend fun getLkyRules(@Query("field_id") fieldId: String): ApiEnvelope<JsonElement>
    @POST("lky/rules-del")
    suspend fun deleteLkyItem(@Body params: Map<String, @JvmSuppressWildcards Any?>): ApiEnvelope<JsonElement>
    @GET("field/random-light")
    suspend fun getRandomLights(@Query("field_id") fieldId: String): ApiEnvelope<JsonElement>
}
