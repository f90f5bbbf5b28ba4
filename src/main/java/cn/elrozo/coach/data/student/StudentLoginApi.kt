/*
 * Single Retrofit GET keyed by member_id; the envelope's payload is untyped JSON that the caller
 * must interpret.
 */
package cn.elrozo.coach.data.student

import cn.elrozo.coach.data.network.ApiEnvelope
import com.google.gson.JsonElement
import retrofit2.http.GET
import retrofit2.http.Query

/** 登陆学员数接口，对应 GET user/stu-log */
interface StudentLoginApi {
    @GET("user/stu-log")
    suspend fun getLoginNum(
        @Query("member_id") memberId: String
    ): ApiEnvelope<JsonElement>
}
