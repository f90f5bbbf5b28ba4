package cn.elrozo.coach.auth

/**
 * What the WeChat SDK answered to an authorization request: the code to exchange, or why not.
 */
sealed interface WechatAuthResult {
    data class Success(val code: String) : WechatAuthResult

    data class Error(val message: String) : WechatAuthResult
}
