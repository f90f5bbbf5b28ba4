/*
 * Loads article details, recommended-article pages and joke lists from two Retrofit APIs, then
 * maps the loosely typed Gson data into ArticleDetail, ArticleMoreSnapshot and JokeItem values.
 * Each load call unwraps the envelope's data and checks its JSON shape with the private helpers.
 * It then reads fields by name. A shape mismatch throws ApiException with code 200 and a message,
 * while a missing or non-primitive scalar field becomes an empty string.
 */
package cn.elrozo.coach.data.article

import cn.elrozo.coach.data.network.ApiException

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

class ArticleRepository(
    private val articleApi: ArticleApi,
    private val articleV1Api: ArticleV1Api?
) {
    /**
     * Article fields come from the nested "datail" object, but the share URL is read from the
     * top-level payload "url". A missing object throws.
     */
    suspend fun loadArticleDetail(articleId: String): ArticleDetail {
        val data = articleApi.getArticleInfo(articleId).requireData()
        val payload = payloadObject(data, "文章详情数据格式错误")
        val detail = payload.requiredObject("datail", "文章详情数据格式错误")
        return detail.toArticleDetail(shareUrl = payload.string("url"))
    }

    suspend fun loadV1ArticleDetail(articleId: String): ArticleDetail {
        // The V1 API is optional; without it this throws ApiException code 500 before any request
        // is sent.
        val api = articleV1Api ?: throw ApiException(500, "COACH_API_V1_BASE_URL 未配置")
        val data = api.getNArticle(articleId).requireData()
        val payload = payloadObject(data, "文章详情数据格式错误")
        val detail = payload.requiredObject("datail", "文章详情数据格式错误")
        return detail.toArticleDetail(shareUrl = payload.string("url"))
    }

    suspend fun loadArticleMore(
        categoryId: String,
        tsStatus: Int,
        page: Int = 1,
        num: Int = 10
    ): ArticleMoreSnapshot {
        val data = articleApi.getArticleMore(
            categoryId = categoryId,
            num = num,
            page = page,
            tsStatus = tsStatus
        ).requireData()
        val payload = payloadObject(data, "推荐文章数据格式错误")
        val list = payload.array("list")
        // When "count" is absent or not an int, the list size is used instead, so three entries
        // and no count give total 3. That size also includes non-object entries, which are dropped
        // below.
        val count = payload.int("count") ?: list.size()
        return ArticleMoreSnapshot(
            total = count,
            items = list.mapNotNull
 { item ->
                if (!item.isJsonObject) null else item.asJsonObject.toMoreItem()
            }
        )
    }

    suspend fun loadJokes(): List<JokeItem> {
        // The data itself must be a JSON array; null or any other shape throws.
        val array = articleApi.getJokeList().requireData().requiredArray("招生段子数据格式错误")
        return array.mapNotNull { item ->
            if (!item.isJsonObject) null else item.asJsonObject.toJoke()
        }
    }

    private fun payloadObject(payload: JsonElement?, message: String): JsonObject {
        // Null data and non-object data raise the same ApiException code 200.
        if (payload == null || !payload.isJsonObject) throw ApiException(200, message)
        return payload.asJsonObject
    }

    private fun JsonElement?.requiredArray(message: String): JsonArray {
        if (this == null || !isJsonArray) throw ApiException(200, message)
        return asJsonArray
    }

    private fun JsonObject.requiredObject(name: String, message: String): JsonObject {
        val value = get(name)
        if (value == null || !value.isJsonObject) throw ApiException(200, message)
        return value.asJsonObject
    }

    /**
     * A missing or non-array field yields an empty array, so a page without "list" maps to no
     * items.
     */
    private fun JsonObject.array(name: String): JsonArray {
        val value = get(name)
        return if (value != null && value.isJsonArray) value.asJsonArray else JsonArray()
    }

    private fun JsonObject.toArticleDetail(shareUrl: String): ArticleDetail {
        return ArticleDetail(
            id = string("id"),
            title = string("title"),
            nickname = string("nickname"),
            logo = string("logo"),
            content = string("content"),
            categoryId = string("category_id"),
            categoryName = string("category_name"),
            shareUrl = shareUrl
        )
    }

    private fun JsonObject.toMoreItem(): ArticleMoreItem {
        return ArticleMoreItem(
            id = string("id"),
            title = string("title"),
            logo = string("logo"),
            categoryName = string("category_name"),
            day = string("day")
        )
    }

    private fun JsonObject.toJoke(): JokeItem {
        return JokeItem(
            id = string("id"),
            msg = string("msg"),
            logo = string("logo")
        )
    }

    private fun JsonObject.int(name: String): Int? {
        val value = get(name) ?: return null
        // asInt can throw on non-numeric text, and runCatching turns that into null: "12" gives
        // 12, while "abc" gives null.
        return if (value.isJsonPrimitive) runCatching { value.asInt }.getOrNull() else null
    }

    private fun JsonObject.string(name: String): String {
        val value = get(name)
        // asString renders numbers and booleans as text, so an id sent as 42 becomes "42". JSON
        // null and objects give "".
        return if (value != null && value.isJsonPrimitive) value.asString.orEmpty() else ""
    }
}
