/*
 * Adds the provider's token to each outgoing OkHttp request as an access-token query parameter. A
 * request goes on unchanged if it already has that parameter, if its path is auth-free, or if the
 * provider returns null or blank. The provider is read again for each request.
 */
package cn.elrozo.coach.data.network

import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * access-token 注入：把 token 拼到查询参数；已带 token 或免鉴权的接口（登录、短信、刷新等）不注入。
 */
class TokenQueryInterceptor(
    private val tokenProvider: () -> String?,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        // An existing access-token is kept as it is, so a second copy is never appended.
        if (original.url.queryParameter("access-token") != null) return chain.proceed(original)
        if (isAuthFree(original.url.encodedPath)) return chain.proceed(original)
        val token = tokenProvider()?.takeIf { it.isNotBlank() } ?: return chain.proceed(original)
        val url = original.url.newBuilder().addQueryParameter("access-token", token).build()
        return chain.proceed(original.newBuilder().url(url).build())
    }

    /**
     * Matches on the path's suffix: "/api/default/login" is auth-free, but "/default/login/x" is
     * not.
     */
    private fun isAuthFree(path: String): Boolean =
        authFreePaths.any { path.endsWith(it) }

    private companion object {
        val authFreePaths: Set<String> = setOf(
            "/default/login",
            "/default/login-sms",
            "/default/sms-code",
            "/default/refresh",
            "/default/user-login",
            "/wx/app",
            "/wx/cd",
        )
    }
}
