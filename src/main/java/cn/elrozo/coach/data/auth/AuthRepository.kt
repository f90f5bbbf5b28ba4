/*
 * Wraps the coach login, token refresh, logout and session-check calls, turning server responses
 * into AuthSession values kept in SessionStore. Each login path sends a request, unwraps the
 * envelope with requireData or requireLoginPayload, then passes the payload to toSession, which
 * validates it, builds the session and saves it. Business failures hidden inside a successful
 * envelope are detected by businessErrorMessage and businessErrorCode and raised as ApiException.
 * The WeChat login and phone-check calls need authV1Api, and without it they fail before any
 * request is sent.
 */
package cn.elrozo.coach.data.auth

import cn.elrozo.coach.data.network.ApiEnvelope
import cn.elrozo.coach.data.network.ApiException
import cn.elrozo.coach.data.session.AuthSession
import cn.elrozo.coach.data.session.SessionStore
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * 封装教练端登录、刷新和校验链路。
 */
class AuthRepository(
    private val authApi: AuthApi,
    private val sessionStore: SessionStore,
    private val authV1Api: AuthV1Api? = null,
) {
    /**
     * Used only in requireLoginPayload, to map the login JSON object onto LoginPayload.
     */
    private val gson = Gson()

    /**
     * 发送登录短信验证码。
     */
    suspend fun sendSmsCode(phone: String) {
        val response = authApi.sendSmsCode(SmsCodeRequest(phone = phone))
        response.requireBusinessSuccess()
    }

    /**
     * 提交手机号和短信验证码登录教练端。
     */
    suspend fun phoneLogin(phone: String, code: String, deviceId: String?): AuthSession {
        // A null deviceId is sent as an empty oauthClientUserId, but the null itself is passed on,
        // so toSession falls back to the device id already stored.
        val request = PhoneLoginRequest(phone = phone, code = code, oauthClientUserId = deviceId.orEmpty())
        val response = authApi.phoneLogin(request).requireData()
        return response.toSession(group = request.group, deviceId = deviceId)
    }

    /**
     * 提交账号密码登录教练端。
     */
    suspend fun passwordLogin(username: String, password: String, deviceId: String?): AuthSession {
        val request = PasswordLoginRequest(username = username, password = password, oauthClientUserId = deviceId.orEmpty())
        val response = authApi.passwordLogin(request).requireData()
        return response.toSession(group = request.group, deviceId = deviceId)
    }

    /**
     * V1 微信登录。
     */
    suspend fun wxLogin(params: Map<String, String>, deviceId: String? = null): AuthSession {
        val api = requireAuthV1Api()
        val payload = api.wxLogin(params).requireData()
        // A missing or blank group in the params falls back to "wx-coach", which keeps toSession's
        // blank-group check from failing.
        val group = params["group"].orEmpty().ifBlank { "wx-coach" }
        return payload.toSession(group = group, deviceId = deviceId)
    }

    /**
     * V1 微信登录（wechart 接口）。
     */
    suspend fun wechartLogin(params: Map<String, String>): AuthSession {
        val api = requireAuthV1Api()
        val payload = api.wechartLogin(params).requireData()
        val group = params["group"].orEmpty().ifBlank { "wx-coach" }
        return payload.toSession(group = group)
    }

    /**
     * 用当前 refresh token 续期。
     */
    suspend fun refresh(refreshToken: String, group: String): AuthSession {
        // The stored profile is read before the request, so a refresh payload that has neither
        // user nor analysis keeps the existing userJson.
        val current = sessionStore.current()
        val currentUserJson = current?.userJson.orEmpty()
        val response = authApi.refreshToken(RefreshTokenRequest(refreshToken = refreshToken, group = group))
        val payload = response.requireLoginPayload()
        return payload.toSession(group = group, currentUserJson = currentUserJson)
    }

    /**
     * 通知后端登出并清理本地会话。
     */
    suspend fun logout() {
        val response = authApi.logout()
        // The local session is cleared only after the server reports success, so a failed logout
        // leaves the user signed in locally.
        response.requireSuccess()
        sessionStore.clear()
    }

    /**
     * 校验当前登录态，并刷新保存用户资料。
     */
    suspend fun checkLogin(): AuthSession {
        // Without a saved session this throws a 401 and makes no network call.
        val current = sessionStore.current() ?: throw ApiException(401, "未登录")
        val data = authApi.checkLogin().requireData()
        val dataObject = data.takeIf { it.isJsonObject }?.asJsonObject
        val message = dataObject?.businessErrorMessage()
        if (message != null) {
            // If the body has no negative status and no numeric code, the error code defaults to
            // 200.
            throw ApiException(data
                .asJsonObject
                .businessErrorCode() ?: 200, message)
        }
        // When the response has no recognizable user data, extractUserJson returns "" and the
        // previous userJson is kept, while the tokens stay unchanged.
        val updated = current.copy(userJson = extractUserJson(data).ifBlank { current.userJson })
        sessionStore.save(updated)
        return updated
    }

    /**
     * 校验手机号，并返回绑定用户摘要。
     */
    suspend fun checkPhone(phone: String, oauthClient: String = "wx-coach"): PhoneCheckResult {
        val api = requireAuthV1Api()
        val data = api.checkPhone(
            params = mapOf(
                "phone" to phone,
                "oauth_client" to oauthClient,
                "cacheTm" to "-1",
            ),
        ).requireData()

        // A non-object body is rejected. Missing fields inside the object fall back to 0 or an
        // empty string instead of failing.
        val payload = data.takeIf { it.isJsonObject }?.asJsonObject
            ?: throw ApiException(200, "手机号校验数据格式错误")
        val user = payload.get("user")?.takeIf { it.isJsonObject }?.asJsonObject
        return PhoneCheckResult(
            status = payload.get("status")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0,
            message = payload.get("msg")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty(),
            userJson = user?.toString().orEmpty(),
            nickname = user?.get("nickname")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty(),
            avatarUrl = user?.get("head_portrait")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty(),
        )
    }

    private suspend fun LoginPayload.toSession(
        group: String,
        currentUserJson: String = "",
        deviceId: String? = null,
    ): AuthSession {
        val message = msg ?: "登录失败"
        val status = status
        // Any negative status from the server is a login failure, and the server's msg is used
        // when it is present.
        if (status != null && status < 0) {
            throw ApiException(status, message)
        }
        if (group.isBlank()) {
            throw ApiException(this.status ?: 200, "没有登录 group")
        }
        val token = accessToken.orEmpty()
        val rToken = refreshToken.orEmpty()
        // Both tokens must be non-blank, or no session is saved.
        if (token.isBlank() || rToken.isBlank()) {
            throw ApiException(this.status ?: 200, message)
        }
        val currentSession = sessionStore.current()
        val session = AuthSession(
            accessToken = token,
            refreshToken = rToken,
            expiresAtEpochSeconds = expirationTime?.takeIf { it > 0 }?.let { System.currentTimeMillis() / 1000 + it } ?: 0L,
            userJson = user?.toString() ?: analysis?.toString() ?: currentUserJson,
            group = group,
            deviceId = deviceId ?: currentSession?.deviceId.orEmpty(),
        )
        // Every successful login or refresh replaces the stored session before it is returned.
        sessionStore.save(session)
        return session
    }

    private fun requireAuthV1Api(): AuthV1Api {
        return authV1Api ?: throw ApiException(500, "V1 登录 API 未配置")
    }

    private fun ApiEnvelope<JsonElement>.requireBusinessSuccess() {
        requireSuccess()
        // A missing or non-object data field counts as success once the envelope passes.
        val data = data?.takeIf { it.isJsonObject }?.asJsonObject ?: return
        val message = data.businessErrorMessage()
        if (message != null) throw ApiException(data.businessErrorCode() ?: code, message)
    }

    private fun ApiEnvelope<JsonElement>.requireLoginPayload(): LoginPayload {
        requireSuccess()
        val data = data ?: throw ApiException(code, "empty response data")
        // A bare string or number in data is taken as an error message.
        if (data.isJsonPrimitive) throw ApiException(code, data.asString)

        val dataObject = data.takeIf { it.isJsonObject }?.asJsonObject
        val message = dataObject?.businessErrorMessage()
        if (message != null) throw ApiException(dataObject?.businessErrorCode() ?: code, message)
        if (dataObject != null) return gson.fromJson(dataObject, LoginPayload::class.java)

        throw ApiException(code, "登录失败")
    }

    /**
     * A negative status takes priority and returns msg. Otherwise any code other than "0" or "200"
     * is an error and returns message. For example, {"code":"401","message":"x"} gives "x", while
     * {"code":200} gives null because the number is read as the string "200".
     */
    private fun JsonObject.businessErrorMessage(): String? {
        val status = get("status")?.takeIf { it.isJsonPrimitive }?.asInt
        if (status != null && status < 0) {
            return get("msg")?.takeIf { it.isJsonPrimitive }?.asString ?: "请求失败"
        }
        val code = get("code")?.takeIf { it.isJsonPrimitive }?.asString
        if (code == null || code == "0" || code == "200") return null
        return get("message")?.takeIf { it.isJsonPrimitive }?.asString ?: "请求失败"
    }

    private fun JsonObject.businessErrorCode(): Int? {
        val status = get("status")?.takeIf { it.isJsonPrimitive }?.asInt
        if (status != null && status < 0) return status
        // A non-numeric code such as "abc" yields null, and callers then fall back to the envelope
        // code or 200.
        return get("code")?.takeIf { it.isJsonPrimitive }?.asString?.toIntOrNull()
    }

    private fun extractUserJson(data: JsonElement): String {
        if (!data.isJsonObject) return ""
        val root = data.asJsonObject
        // analysis is used only when the user key is absent. A user key holding a JSON null blocks
        // that fallback and is then skipped by the object check.
        val userElement = root.get("user") ?: root.get("analysis")
        if (userElement != null && userElement.isJsonObject) return userElement.asJsonObject.toString()
        // A root object that has nickname, phone or id is treated as the user record itself.
        return if (root.has("nickname") || root.has("phone") || root.has("id")) root.toString() else ""
    }
}
