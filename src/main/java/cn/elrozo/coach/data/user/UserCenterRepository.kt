/*
 * Wraps the user-center API calls and turns their JSON replies into small snapshot and result
 * objects. Fetch methods pass each envelope through requireData, insist that the payload is a JSON
 * object, and then read fields with lenient helpers that give empty strings instead of failing.
 * Action methods go through actionResult, which picks a status and a message from a fallback
 * chain. Calls on the optional V1 client throw when it was not supplied, and profileFrom reads
 * only the locally stored session JSON.
 */
package cn.elrozo.coach.data.user

import cn.elrozo.coach.data.network.ApiEnvelope
import cn.elrozo.coach.data.network.ApiException
import cn.elrozo.coach.data.session.AuthSession
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection

class UserCenterRepository(
    private val userCenterApi: UserCenterApi,
    private val userCenterV1Api: UserCenterV1Api? = null,
) {
    /**
     * No network call is made here. A blank or non-object userJson yields a profile whose fields
     * are all empty, except nickname, which falls back to "教练". Malformed JSON is not caught, so
     * the parser's exception propagates.
     */
    fun profileFrom(session: AuthSession): UserCenterProfile {
        val json = session.userJson
            .takeIf { it.isNotBlank() }
            ?.let { JsonParser.parseString(it) }
            ?.takeIf { it.isJsonObject }
            ?.asJsonObject
        return UserCenterProfile(
            nickname = json?.string("nickname").orEmpty().ifBlank { "教练" },
            phone = json?.string("phone").orEmpty(),
            schoolName = json?.string("school_name").orEmpty(),
            avatarUrl = json?.string("head_portrait").orEmpty(),
            realName = json?.string("realname").orEmpty(),
            address = json?.string("address").orEmpty(),
            about = json?.string("about").orEmpty(),
            provinceId = json?.string("provinces").orEmpty(),
            cityId = json?.string("city").orEmpty(),
            schoolId = json?.string("school_id").orEmpty(),
        )
    }

    suspend fun loadAddressName(): UserAddressSnapshot {
        val data = userCenterApi.getAddressName().requireData()
        val payload = data.payloadObject(ADDRESS_ERROR_MESSAGE)
        // The region fields sit one level deeper, under "data" inside the payload. If that object
        // is missing, the call fails with the format message instead of returning empty names.
        val address = payload.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
            ?: throw ApiException(HttpURLConnection.HTTP_OK, ADDRESS_ERROR_MESSAGE)
        // objectString tolerates a missing "province", "city" or "sch" object and yields empty
        // strings for it.
        return UserAddressSnapshot(
            provinceId = address.objectString("province", "id"),
            provinceName = address.objectString("province", "title"),
            cityId = address.objectString("city", "id"),
            cityName = address.objectString("city", "title"),
            schoolId = address.objectString("sch", "id"),
            schoolName = address.objectString("sch", "title"),
        )
    }

    suspend fun loadLessonQrUrl(): String =
        userCenterApi.getLessonQr().requireData().payloadObject(LESSON_QR_ERROR_MESSAGE).requiredUrl(LESSON_QR_ERROR_MESSAGE)

    suspend fun loadMyQrUrl(url: String): String =
        userCenterApi.getMyQr(url).requireData().payloadObject(MY_QR_ERROR_MESSAGE).requiredUrl(MY_QR_ERROR_MESSAGE)

    suspend fun createUserHash(modId: Int): UserHashSnapshot {
        val payload = userCenterApi.getUserHashId(UserHashRequest(modId = modId))
            .requireData()
            .payloadObject(USER_HASH_ERROR_MESSAGE)
        // A missing, null or non-primitive "hash" reads as empty, so each of these cases ends in
        // the throw below.
        val hash = payload.string("hash")
        if (hash.isBlank()) throw ApiException(HttpURLConnection.HTTP_OK, USER_HASH_ERROR_MESSAGE)
        return UserHashSnapshot(hash)
    }

    suspend fun decodeUserHash(hash: String): DecodedUserHashSnapshot {
        val payload = userCenterApi.deCodeUserHashId(hash)
            .requireData()
            .payloadObject(DECODE_HASH_ERROR_MESSAGE)
        // Alternate keys are tried in turn. "member_id" falls back to "id" and "nickname" falls
        // back to "name", while "phone" simply stays empty when absent.
        return DecodedUserHashSnapshot(
            memberId = payload.string("member_id").ifBlank { payload.string("id") },
            phone = payload.string("phone"),
            nickname = payload.string("nickname").ifBlank { payload.string("name") },
        )
    }

    /**
     * The default message is empty, so the result carries an empty message when no source in the
     * chain supplies one.
     */
    suspend fun bindUserPhone(phone: String): UserActionResult =
        userCenterApi.bindUser(phone).actionResult("")

    suspend fun setupData(params: Map<String, Any>): UserActionResult =
        userCenterApi.setupData(params).actionResult("安装统计已提交")

    suspend fun editUserInfo(params: Map<String, Any>): UserActionResult =
        userCenterApi.editUserInfo(params).actionResult("用户资料已保存")

    suspend fun editUserPhone(params: Map<String, Any>): UserActionResult =
        userCenterApi.editUserPhone(params).actionResult("手机号已保存")

    /**
     * The "type" value is sent as a fixed 2 with every request.
     */
    suspend fun sendSmsCode(phone: String): UserActionResult =
        userCenterApi.sendSmsCode(
            mapOf(
                "phone" to phone,
                "type" to 2,
            ),
        ).actionResult("验证码已发送")

    suspend fun getWxBind(params: Map<String, String>): UserActionResult =
        userCenterApi.getWxBind(params).actionResult("微信绑定状态已获取")

    suspend fun phoneBindWechat(params: Map<String, String>): UserActionResult =
        requireV1Api().phoneBindWechat(params).actionResult("微信已绑定")

    suspend fun bindWx(params: Map<String, String>): UserActionResult =
        requireV1Api().bindWx(params).actionResult("微信已绑定")

    suspend fun logOffUser(params: Map<String, Any>): UserActionResult =
        userCenterApi.logOffUser(params).actionResult("账号已注销")

    /**
     * status is the payload's "status" field, or the envelope code when that field is absent. The
     * message is the first non-blank of: payload "msg", payload "message", envelope msg, envelope
     * message, then the default. For example, {"status":1,"msg":""} with envelope msg "ok" gives
     * status 1 and message "ok". When data is not an object the chain starts at null, so the
     * envelope messages are skipped and the default is used.
     */
    private fun ApiEnvelope<JsonElement>.actionResult(defaultMessage: String): UserActionResult {
        requireSuccess()
        val payload = data?.takeIf { it.isJsonObject }?.asJsonObject
        return UserActionResult(
            status = payload?.readIntField("status") ?: code,
            message = payload?.string("msg")

                ?.ifBlank { payload.string("message") }
                ?.ifBlank { msg.orEmpty() }
                ?.ifBlank { message.orEmpty() }
                ?.ifBlank { defaultMessage }
                ?: defaultMessage,
        )
    }

    /**
     * Reports a missing V1 client as an ApiException, so callers handle it like any other API
     * failure.
     */
    private fun requireV1Api(): UserCenterV1Api =
        userCenterV1Api ?: throw ApiException(HttpURLConnection.HTTP_INTERNAL_ERROR, "V1 API 未配置")

    /**
     * HTTP_OK is used as the code for a reply that arrived but has the wrong shape.
     */
    private fun JsonElement.payloadObject(message: String): JsonObject =
        this.takeIf { it.isJsonObject }?.asJsonObject
            ?: throw ApiException(HttpURLConnection.HTTP_OK, message)

    private fun JsonObject.requiredUrl(message: String): String =
        string("url").ifBlank { throw ApiException(HttpURLConnection.HTTP_OK, message) }

    /**
     * Objects, arrays and JSON null give "". Numbers and booleans come back in their string form.
     */
    private fun JsonObject.string(name: String): String =
        get(name)
            ?.takeIf { it.isJsonPrimitive }
            ?.asString
            .orEmpty()

    private fun JsonObject.objectString(objectName: String, fieldName: String): String =
        get(objectName)
            ?.takeIf { it.isJsonObject }
            ?.asJsonObject
            ?.string(fieldName)
            .orEmpty()

    /**
     * Only primitives reach asInt, so both 1 and "1" read as 1.
     */
    private fun JsonObject.readIntField(name: String): Int? =
        get(name)
            ?.takeIf { !it.isJsonNull && !it.isJsonArray && !it.isJsonObject }
            ?.asInt

    /**
     * Messages used for ApiException when a payload's shape is wrong.
     */
    private companion object {
        const val ADDRESS_ERROR_MESSAGE = "地区资料格式错误"
        const val LESSON_QR_ERROR_MESSAGE = "教练码数据格式错误"
        const val MY_QR_ERROR_MESSAGE = "二维码数据格式错误"
        const val USER_HASH_ERROR_MESSAGE = "用户加密数据格式错误"
        const val DECODE_HASH_ERROR_MESSAGE = "用户解密数据格式错误"
    }
}
