/*
 * Retrofit suspend endpoints under v1/notice/ for one notice by id, the notice list and
 * new-notice. Each returns untyped JSON wrapped in ApiEnvelope.
 */
package cn.elrozo.coach.data.notice

import cn.elrozo.coach.data.network.ApiEnvelope
import com.google.gson.JsonElement
import retrofit2.http.GET
import retrofit2.http.Query

interface NoticeApi {

    @GET("v1/notice/notice")
    suspend fun getNoticeInfo2(@Query("id") noticeId: String): ApiEnvelope<JsonElement>

    /**
     * If the caller omits app_id, the query still carries app_id=4.
     */
    @GET("v1/notice/notices")
    suspend fun getNoticeList2(@Query("app_id") appId: Int = 4): ApiEnvelope<JsonElement>

    @GET("v1/notice/new-notice")
    suspend fun getNewNotice(@Query("app_id") appId: Int = 4): ApiEnvelope<JsonElement>
}
