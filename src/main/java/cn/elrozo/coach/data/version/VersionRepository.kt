/*
 * Fetches version data through VersionApi and turns it into a VersionSnapshot with optional apk
 * and wgt entries. loadVersion unwraps the envelope, requires an object payload, then reads each
 * entry with fallback keys.
 */
package cn.elrozo.coach.data.version

import cn.elrozo.coach.data.network.ApiException
import com.google.gson.JsonElement
import com.google.gson.JsonObject

class VersionRepository(private val versionApi: VersionApi) {
    suspend fun loadVersion(appId: Int = 1): VersionSnapshot {
        // A payload that is not a JSON object throws ApiException with code 200 instead of
        // returning an empty snapshot.
        val payload = payloadObject(versionApi.getAppVersion(appId).requireData(), "版本信息数据格式错误")
        return VersionSnapshot(
            apk = optionalPackage(payload, "apk"),
            wgt = optionalPackage(payload, "wgt"),
        )
    }

    private fun payloadObject(element: JsonElement, message: String): JsonObject {
        return element.takeIf { it.isJsonObject }?.asJsonObject
            ?: throw ApiException(200, message)
    }

    private fun optionalPackage(payload: JsonObject, name: String): VersionPackage? {
        // A missing or non-object entry yields null, so one absent package does not fail the whole
        // load.
        val item = payload.get(name)?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
        // Blank ver falls back to version, and blank path to now_url; for example
        // {"version":"2.1","now_url":"u"} gives version 2.1, path u and an empty message.
        return VersionPackage(
            version = string(item, "ver").ifBlank { string(item, "version") },
            path = string(item, "path").ifBlank { string(item, "now_url") },
            message = string(item, "msg"),
        )
    }

    private fun string(item: JsonObject, name: String): String {
        // Missing or non-primitive fields become an empty string, which is what lets the ifBlank
        // fallbacks apply.
        return item.get(name)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
    }
}
