// Login, SMS code, token refresh, session check and WeChat login of the backend's replacement.
package cn.elrozo.coach.stub

import com.google.gson.JsonObject

fun StubServer.registerAuth() {
    route("/v2/default/sms-code") { call ->
        val phone = call.require("phone")
        // Type 2 sends the code to a new phone number, which is not registered yet.
        if (call.param("type") != "2" && state.userBy("phone", phone) == null) throw StubError(404, "手机号未注册")
        val code = state.newSmsCode()
        state.smsCodes[phone] = code
        // As an SMS gateway would, this is where the code reaches the user.
        println("SMS to $phone: $code")
        JsonObject()
    }
    route("/v2/default/login-sms") { call ->
        val phone = call.require("phone")
        val code = call.require("code")
        if (state.smsCodes[phone] != code) throw StubError(400, "验证码错误")
        state.smsCodes.remove(phone)
        state.login(state.userBy("phone", phone) ?: throw StubError(404, "手机号未注册"))
    }
    route("/v2/default/user-login") { call ->
        val user = state.userBy("username", call.require("username"))
        if (user == null || user.get("pwd").asString != call.require("pwd")) throw StubError(400, "账号或密码错误")
        state.login(user)
    }
    route("/v2/default/refresh") { call ->
        val id = state.refreshTokens.remove(call.require("refresh_token")) ?: throw StubError(401, "刷新令牌无效")
        state.login(state.user(id), withUser = false)
    }
    route("/v2/default/logout") { call ->
        call.user()
        val token = call.query["access-token"]
        val id = state.accessTokens.remove(token)?.first
        state.refreshTokens.values.removeAll { it == id }
        JsonObject()
    }
    route("/v2/user/login-ck") { call -> JsonObject().apply { add("user", call.user().publicUser()) } }
    route("/user/phone-ck") { call ->
        val user = state.userBy("phone", call.require("phone"))
        val bound = user != null && !user.get("wx_openid").isJsonNull
        JsonObject().apply {
            addProperty("status", if (bound) 1 else 0)
            addProperty("msg", if (bound) "已绑定微信" else "未绑定微信")
            if (bound) add("user", user!!.publicUser())
        }
    }
    route("/wx/cd") { call -> state.login(state.wechatUser(call.require("code"))) }
    route("/wx/app") { call -> state.login(state.wechatUser(call.require("code"))) }
}

private fun StubState.wechatUser(code: String): JsonObject {
    // Codes are looked up in the seeded grants instead of being exchanged with WeChat; as with
    // WeChat each code works once, but here a code never expires.
    val openid = wechatGrants.get(code)?.asString ?: throw StubError(400, "微信授权码无效")
    wechatGrants.remove(code)
    return userBy("wx_openid", openid) ?: throw StubError(404, "该微信未绑定教练账号")
}

/** Issues a new token pair for [user], in the shape of LoginPayload. */
fun StubState.login(user: JsonObject, withUser: Boolean = true): JsonObject {
    val id = user.get("id").asInt
    val access = newToken()
    val refresh = newToken()
    accessTokens[access] = id to System.currentTimeMillis() / 1000 + tokenLifetimeSeconds
    refreshTokens[refresh] = id
    return JsonObject().apply {
        addProperty("access_token", access)
        addProperty("refresh_token", refresh)
        addProperty("expiration_time", tokenLifetimeSeconds)
        if (withUser) add("user", user.publicUser())
    }
}

fun JsonObject.publicUser(): JsonObject = deepCopy().apply {
    remove("pwd")
    remove("wx_openid")
}
