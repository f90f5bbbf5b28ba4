/*
 * Turns loosely shaped permission and VIP JSON into small snapshots. loadAccess goes through
 * AccessApi, while the permission loaders need the optional AuthConfigApi. Tolerant helpers accept
 * arrays or objects and try several field names in a fixed order.
 */
package cn.elrozo.coach.data.access

import cn.elrozo.coach.data.network.ApiException
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

class AccessRepository(
    private val accessApi: AccessApi,
    private val authConfigApi: AuthConfigApi? = null,
) {
    /**
     * The two calls run one after another, so if the auth-list request throws, the VIP request is
     * never made.
     */
    suspend fun loadAccess(): AccessSnapshot {
        val authList = accessApi.getAuthList().requireData()
        val vip = accessApi.getVip().requireData()
        return AccessSnapshot(
            authCount = countItems(authList),
            vipText = describeVip(vip),
        )
    }

    suspend fun loadAuthConfig(): AuthPermissionSnapshot =
        requireAuthConfigApi().getAuthConfig().requireData().toPermissionSnapshot("权限配置数据格式错误")

    suspend fun loadMenuAuth(params: Map<String, String> = emptyMap()): AuthPermissionSnapshot =
        requireAuthConfigApi().getMenuAuth(params).requireData().toPermissionSnapshot("菜单权限数据格式错误")

    suspend fun loadModalAuth(params: Map<String, String> = emptyMap()): AuthPermissionSnapshot =
        requireAuthConfigApi().getMenuAuth(params).requireData().toPermissionSnapshot("弹窗权限数据格式错误")

    /**
     * A repository built with only AccessApi can still serve loadAccess, but the permission
     * loaders then throw ApiException with code 500.
     */
    private fun requireAuthConfigApi(): AuthConfigApi {
        return authConfigApi ?: throw ApiException(500, "权限配置 API 未配置")
    }

    /**
     * An array yields its size with blank status and message, while primitives and JSON null throw
     * ApiException with code 200 and the caller's message.
     */
    private fun JsonElement.toPermissionSnapshot(errorMessage: String): AuthPermissionSnapshot {
        if (isJsonArray) {
            return AuthPermissionSnapshot(
                itemCount = asJsonArray.size(),
                status = "",
                message = "",
            )
        }
        if (!isJsonObject) {
            throw ApiException(200, errorMessage)
        }
        val root = asJsonObject
        // The first match wins: the list array, then the data array, then a numeric count, then
        // the number of keys. For example, {"data":[1,2],"count":9} gives 2, and a list field that
        // is not an array is skipped.
        val arrayCount = root.array("list")?.size()
            ?: root.array("data")?.size()
            ?: root.int("count")
            ?: root.entrySet().size
        return AuthPermissionSnapshot(
            itemCount = arrayCount,
            status = root.string("status"),
            message = root.string("msg").ifBlank { root.string("message") },
        )
    }

    private fun countItems(element: JsonElement): Int {
        if (element.isJsonArray) return element.asJsonArray.size()
        if (!element.isJsonObject) throw ApiException(200, "权限列表数据格式错误")

        val root = element.asJsonObject
        root.array("list")?.let { return it.size() }
        root.array("data")?.let { return it.size() }
        root.int("count")?.let { return it }
        return root.entrySet().size
    }

    /**
     * A non-object payload gives its primitive text, and arrays and null fall to the default. An
     * object gives the first non-blank field in the listed order.
     */
    private fun describeVip(element: JsonElement): String {
        if (!element.isJsonObject) return element.asStringOrEmpty().ifBlank { "已返回" }
        val root = element.asJsonObject
        return root.string("name")
            .ifBlank { root.string("vip_name") }
            .ifBlank { root.string("title") }
            .ifBlank { root.string("expire_time") }
            .ifBlank { root.string("end_time") }
            .ifBlank { root.string("status") }
            .ifBlank { "已返回" }
    }

    private fun JsonObject.array(name: String): JsonArray? {
        val value = get(name)
        return value?.takeIf { it.isJsonArray }?.asJsonArray
    }

    /**
     * A non-numeric string makes asInt throw, which becomes null so the caller falls through,
     * while "5" parses to 5.
     */
    private fun JsonObject.int(name: String): Int? {
        val value = get(name)
        if (value == null || !value.isJsonPrimitive) return null
        return runCatching { value.asInt }.getOrNull()
    }

    /**
     * Numbers and booleans come back as text, so a status of 1 reads "1". Objects, arrays and null
     * give an empty string.
     */
    private fun JsonObject.string(name: String): String {
        val value = get(name)
        return if (value != null && value.isJsonPrimitive) value.asString else ""
    }

    private fun JsonElement.asStringOrEmpty(): String =
        if (isJsonPrimitive) asString else ""
}
