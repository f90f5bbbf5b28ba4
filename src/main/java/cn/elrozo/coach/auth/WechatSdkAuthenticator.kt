/*
 * Starts WeChat authorization through the open SDK. It requires a non-blank app id and an
 * installed client, stores a fresh pending state, and sends an auth request that carries that
 * state. Any failed check or thrown exception becomes a failed Result, and results arrive through
 * the shared callback store.
 */
package cn.elrozo.coach.auth

import android.content.Context
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.flow.Flow

class WechatSdkAuthenticator(
    context: Context,
    private val appId: String,
) : WechatAuthenticator {
    private val applicationContext = context.applicationContext
    override val isConfigured: Boolean = appId.isNotBlank()
    override val results: Flow<WechatAuthResult> = WechatAuthCallbackStore.results

    override fun authorize(): Result<Unit> = runCatching {
        check(isConfigured) { "缺少 COACH_WECHAT_APP_ID 配置" }
        val api = WXAPIFactory.createWXAPI(applicationContext, appId, true)
        api.registerApp(appId)
        check(api.isWXAppInstalled) { "请先安装微信客户端" }
        val state = WechatAuthCallbackStore.createPendingState(applicationContext)
        val request = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            this.state = state
        }
        val didSend = api.sendReq(request)
        // Clears the state when the send fails, so no stale state can match a later callback.
        if (!didSend) {
            WechatAuthCallbackStore.clearPendingState(applicationContext)
        }
        check(didSend) { "无法拉起微信授权" }
    }
}
