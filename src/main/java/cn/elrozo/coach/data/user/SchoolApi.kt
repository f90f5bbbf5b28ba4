/*
 * Retrofit interface that fetches one city's school list, returned as an untyped JSON envelope.
 */
package cn.elrozo.coach.data.user

import cn.elrozo.coach.data.network.ApiEnvelope
import com.google.gson.JsonElement
import retrofit2.http.GET
import retrofit2.http.Query

interface SchoolApi {
    @GET("provinces/school")
    suspend fun getSchoolList(@Query("city_id") cityId: String): ApiEnvelope<JsonElement>
}
