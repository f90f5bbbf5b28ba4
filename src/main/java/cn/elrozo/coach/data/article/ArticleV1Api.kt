/*
 * Retrofit call for V1 article details, sending the id as query "id" and returning raw JSON data.
 */
package cn.elrozo.coach.data.article

import cn.elrozo.coach.data.network.ApiEnvelope

import com.google.gson.JsonElement

import retrofit2.http.GET
import retrofit2.http.Query

interface ArticleV1Api {
    @GET("v1/article/details")
    suspend fun getNArticle(@Query("id") articleId: String): ApiEnvelope<JsonElement>
}
