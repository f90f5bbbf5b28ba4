/*
 * Suspending Retrofit GET calls for article pages, jokes and article details; each returns raw
 * JSON wrapped in an ApiEnvelope, which callers must parse themselves.
 */
package cn.elrozo.coach.data.article

import cn.elrozo.coach.data.network.ApiEnvelope
import com.google.gson.JsonElement
import retrofit2.http.GET
import retrofit2.http.Query

interface ArticleApi {

    /**
     * Only tsStatus has no default and must be passed; num and page default to 10 and 1.
     */
    @GET("article/more")
    suspend fun getArticleMore(
        @Query("category_id") categoryId: String,
        @Query("num") num: Int = 10,
        @Query("page") page: Int = 1,
        @Query("ts_status") tsStatus: Int,
    ): ApiEnvelope<JsonElement>

    @GET("index/jokes")
    suspend fun getJokeList(): ApiEnvelope<JsonElement>

    @GET("article/details")
    suspend fun getArticleInfo(
        @Query("id") articleId: String,
    ): ApiEnvelope<JsonElement>
}
