/*
 * Turns the home API's JSON responses into typed home-screen models, and turns action responses
 * into a status and message. loadHome fetches the index payload first and the banner payload
 * second. It throws ApiException when a top-level shape is wrong, but quietly skips list entries
 * that are not objects. The three action methods share actionResult, which checks the envelope and
 * then works through fallbacks for the status and message.
 */
package cn.elrozo.coach.data.home

import cn.elrozo.coach.data.network.ApiEnvelope
import cn.elrozo.coach.data.network.ApiException
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

class HomeRepository(
  private val homeApi: HomeApi,
) {
  suspend fun loadHome(): HomeSnapshot {
    // The index is fetched and checked before the banner request is made, so a malformed index
    // throws before any banner call.
    val indexRoot = homeApi.getIndexData().requireData().asJsonObjectOrError("首页数据格式错误")
    val bannerRoot = homeApi.getIndexBanner().requireData()
    val bannersArray = bannerRoot.bannerArray()
    // A missing or non-array "cats" throws, whereas a missing joke only yields an empty string.
    val categoriesArray = indexRoot.requiredArray("cats", "首页分类数据格式错误")

    // mapNotNull drops array entries that are not objects, so a banner list of [obj, 5, obj] gives
    // two banners.
    return HomeSnapshot(
      banners = bannersArray.mapNotNull { element ->
        element.takeIf { it.isJsonObject }?.asJsonObject?.toBanner()
      },
      jokeText = indexRoot.get("joke")
        ?.takeIf { it.isJsonObject }
        ?.asJsonObject
        ?.string("msg")
        .orEmpty(),
      categories = categoriesArray.mapNotNull { element ->
        element.takeIf { it.isJsonObject }?.asJsonObject?.toCategory()
      },
    )
  }

  suspend fun applyKm(params: Map<String, String>): HomeActionResult {
    val envelope = homeApi.getKmApply(params)
    return actionResult(
      envelope = envelope,
      defaultMessage = "课程申请已提交",
    )
  }

  suspend fun sendNotice(params: Map<String, String>): HomeActionResult {
    return actionResult(
      envelope = homeApi.sendNotice(params),
      defaultMessage = "通知已发送",
    )
  }

  suspend fun submitShareAnalytics(params: Map<String, Any>): HomeActionResult {
    return actionResult(
      envelope = homeApi.shareAnyl(params),
      defaultMessage = "分享统计已提交",
    )
  }

  private fun actionResult(
    envelope: ApiEnvelope<JsonElement>,

    defaultMessage: String,
  ): HomeActionResult {
    envelope.requireSuccess()
    val data = envelope.data?.takeIf { it.isJsonObject }?.asJsonObject
    val contractStatus = data?.string("status").orEmpty()
    // An absent or blank "status" falls back to the envelope code, e.g. code 0 gives "0".
    val status = contractStatus.ifBlank { envelope.code.toString() }
    // Without a data object the default message is used directly.
    val message = data?.string("msg")
      ?.ifBlank { data.string("message") }
      ?.ifBlank { envelope.msg.orEmpty() }
      ?.ifBlank { envelope.message.orEmpty() }
      ?.ifBlank { defaultMessage }
      ?: defaultMessage
    // The message is the first non-blank of data "msg", data "message", envelope msg, envelope
    // message, then defaultMessage.
    return HomeActionResult(status = status, message = message)
  }
}

private fun JsonElement.asJsonObjectOrError(message: String): JsonObject {
  if (isJsonObject) {
    return asJsonObject
  }
  // Shape errors are raised as ApiException with code 200 and the caller's message.
  throw ApiException(200, message)
}

// The banner payload is either a bare array or an object wrapping it under "data".
private fun JsonElement.bannerArray(): JsonArray {
  if (isJsonArray) {
    return asJsonArray
  }
  // An object without an array under "data", or any other element kind, falls through to the
  // throw.
  takeIf { it.isJsonObject }
    ?.asJsonObject
    ?.get("data")
    ?.takeIf { it.isJsonArray }
    ?.asJsonArray
    ?.let { return it }
  throw ApiException(200, "首页轮播数据格式错误")
}

private fun JsonObject.requiredArray(name: String, message: String): JsonArray {
  return get(name)
    ?.takeIf { it.isJsonArray }
    ?.asJsonArray
    ?: throw ApiException(200, message)
}

private fun JsonObject.toBanner(): HomeBanner {
  // Prefers "logo", then "image"; if both are missing the URL is empty.
  return HomeBanner(imageUrl = string("logo").ifBlank { string("image") })
}

private fun JsonObject.toCategory(): HomeCategory {
  // The title tries "title", then "name", then a fixed placeholder; a missing or non-array "list"
  // gives no articles.
  return HomeCategory(
    id = string("id"),
    title = string("title").ifBlank { string("name").ifBlank { "未命名分类" } },
    articles = get("list")
      ?.takeIf { it.isJsonArray }
      ?.asJsonArray
      ?.mapNotNull { element ->
        element.takeIf { it.isJsonObject }?.asJsonObject?.toArticle()
      }
      .orEmpty(),
  )
}

private fun JsonObject.toArticle(): HomeArticle {
  return HomeArticle(
    id = string("id"),
    title = string("title"),
    imageUrl = string("logo"),
    day = string("day"),
    visitCount = string("visit_num"),
  )
}

/**
 * Non-primitive values, including JSON null, objects and arrays, yield ""; a number such as 12
 * yields "12".
 */
private fun JsonObject.string(name: String): String {
  val element = get(name) ?: return ""
  return if (element.isJsonPrimitive) element.asString else ""
}
