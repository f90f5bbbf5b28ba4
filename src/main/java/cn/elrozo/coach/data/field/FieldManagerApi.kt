/*
 * Declares Retrofit calls that return raw JSON envelopes: a GET keyed by field id, a POST sending
 * a map as its JSON body, and a parameterless GET.
 */
package cn.elrozo.coach.data.field

import cn.elrozo.coach.data.network.ApiEnvelope
import com.google.gson.JsonElement
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface FieldManagerApi {
    @GET("field/manager")
    suspend fun getManager(@Query("field_id") fieldId: String): ApiEnvelope<JsonElement>

    @POST("field/manager-apply")
    suspend fun apply(@Body params: Map<String, @JvmSuppressWildcards Any>): ApiEnvelope<JsonElement>

    @GET("field/manager-mine")
    suspend fun getMine(): ApiEnvelope<JsonElement>
}
