/*
 * Retrofit POST that returns the bound-student list as untyped JSON; when called with no argument,
 * the body is just cacheTm = -1.
 */
package cn.elrozo.coach.data.student

import cn.elrozo.coach.data.network.ApiEnvelope
import com.google.gson.JsonElement
import retrofit2.http.Body
import retrofit2.http.POST

interface BoundStudentApi {
    @POST("crede/stus")
    suspend fun list(
        @Body params: Map<String, @JvmSuppressWildcards Any> = mapOf("cacheTm" to -1)
    ): ApiEnvelope<JsonElement>
}
