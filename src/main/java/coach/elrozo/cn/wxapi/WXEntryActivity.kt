/*
 * Receives WeChat's reply to a login request and turns it into a WechatAuthResult. A fresh launch
 * and a reused instance both go through handle, which lets the WeChat SDK parse the intent and
 * dispatch it to onReq or onResp, then finishes the activity.
 */
package coach.elrozo.cn.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import cn.elrozo.coach.auth.WechatAuthCallbackStore
import cn.elrozo.coach.auth.WechatAuthResult
import cn.elrozo.coach.core.AppConfig
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * WeChat answers an authorization through `<applicationId>.wxapi.WXEntryActivity`. The SDK hands
 * the response to [onResp], which checks the pending state and publishes the outcome to
 * [WechatAuthCallbackStore] for the login screen; the activity shows nothing and finishes.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see this reply, not the one that
        // first started the activity.
        setIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent) {
        val appId = AppConfig.fromBuildConfig().wechatAppId
        WXAPIFactory.createWXAPI(this, appId, true).handleIntent(intent, this)
        finish()
    }

    override fun onReq(request: BaseReq) = Unit

    override fun onResp(response: BaseResp) {
        // Only SendAuth replies are handled; any other response publishes nothing.
        if (response !is SendAuth.Resp) return
        val result = when {
            // A failed or cancelled authorization keeps WeChat's error text unless it is null or
            // blank, in which case the fixed message is used.
            response.errCode != BaseResp.ErrCode.ERR_OK ->
                WechatAuthResult.Error(response.errStr?.takeIf { it.isNotBlank() } ?: "微信授权未完成")
            // The state must be the one this app stored before sending, and only once.
            !WechatAuthCallbackStore.consumePendingState(this, response.state) ->
                WechatAuthResult.Error("微信授权校验失败")
            else -> WechatAuthResult.Success(response.code)
        }
        WechatAuthCallbackStore.publish(result)
    }
}
