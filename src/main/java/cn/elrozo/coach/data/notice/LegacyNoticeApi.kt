/*
 * Retrofit suspend endpoints under index/ for one notice by id, the notice list and the popup
 * notice. Each returns untyped JSON wrapped in ApiEnvelope.
 */
package cn.elrozo.coach.data.notice

import cn.elrozo.coach.data.network.ApiEnvelope
import com.google.gson.JsonElement
import retrofit2.http.GET
import retrofit2.http.Query

interface LegacyNoticeApi {

    @GET("index/notice")
    suspend fun getNoticeInfo(@Query("id") noticeId: String): ApiEnvelope<JsonElement>

    @GET("index/notices")
    suspend fun getNoticeList(): ApiEnvelope<JsonElement>

    @GET("index/new-notice")
    suspend fun getNoticePopup(): ApiEnvelope<JsonElement>
}
