/*
 * Drives BootViewModel against a TestBackend, which supplies the server, session store, auth
 * repository and app config, plus a WechatSdkAuthenticator. Form input goes through the view
 * model's change handlers, and each handler is followed by a wait until uiState reflects it.
 * Results are read from the session store, from the server's recorded requests, and from its SMS
 * codes and access tokens. The tests cover password and SMS login, refused credentials, refreshing
 * a token that is about to expire, clearing the session on an unauthorized answer, logout, and the
 * WeChat callback with a one-time state.
 */
package cn.elrozo.coach

import cn.elrozo.coach.auth.WechatAuthCallbackStore
import cn.elrozo.coach.auth.WechatSdkAuthenticator
import cn.elrozo.coach.data.session.AuthSession
import coach.elrozo.cn.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import cn.elrozo.coach.ui.boot.BootUiState
import cn.elrozo.coach.ui.boot.BootViewModel
import cn.elrozo.coach.ui.boot.BootViewModelFactory
import cn.elrozo.coach.ui.boot.LoginMode
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * Created first: the authenticator and the view model factory take its context, config and
     * stores.
     */
    private val backend = TestBackend()
    private val wechat = WechatSdkAuthenticator(backend.context, backend.appConfig.wechatAppId)
    private val viewModels = ViewModelStore()
    private val boot = ViewModelProvider(
        viewModels,
        BootViewModelFactory(backend.appConfig, backend.sessionStore, backend.authRepository, { "install-1" }, wechat),
    )[BootViewModel::class.java]

    /**
     * The collector is cancelled before the view models are cleared, and the backend stops last so
     * no call is still pending.
     */
    @After
    fun stop() {
        screen.cancel()
        viewModels.clear()
        backend.stop()
    }

    /**
     * Reads the stored session synchronously, so it can be used inside polling predicates.
     */
    private fun session(): AuthSession? = runBlocking { backend.sessionStore.current() }

    // uiState is shared while subscribed, as a screen would subscribe.
    private val screen = CoroutineScope(Dispatchers.Unconfined).launch { boot.uiState.collect {} }

    private fun message(): String = boot.uiState.value.message

    /** Typing reaches uiState on the main looper, as between two frames of a screen. */
    private fun type(action: () -> Unit, reached: (BootUiState) -> Boolean) {
        action()
        awaitUntil { reached(boot.uiState.value) }
    }

    /**
     * Terms must be agreed before the phone number and code are sent.
     */
    private fun loginWithSmsCode(phone: String) {
        type({ boot.onAgreedTermsChange(true) }) { it.agreedToTerms }
        type({ boot.onPhoneChange(phone) }) { it.phone == phone }
        boot.sendSmsCode()
        // The code is taken from the server's own record, so the test needs no SMS.
        awaitUntil { backend.server.state.smsCodes[phone] != null }
        val code = backend.server.state.smsCodes.getValue(phone)
        type({ boot.onCodeChange(code) }) { it.code == code }
        boot.login()
        // Login counts as done only once a session has been stored.
        awaitUntil { session() != null }
    }

    @Test
    fun passwordLoginAndWrongPasswordOrCode() {
        type({ boot.onAgreedTermsChange(true) }) { it.agreedToTerms }
        type({ boot.switchLoginMode() }) { it.loginMode == LoginMode.Password }
        type({ boot.onUsernameChange("coach02") }) { it.username == "coach02" }
        type({ boot.onPasswordChange("wrong") }) { it.password == "wrong" }
        boot.login()
        // Waiting for the request first means the message that follows comes from the server's
        // refusal.
        awaitUntil { backend.server.requests.contains("POST /v2/default/user-login") }
        awaitUntil { message() == "账号或密码错误" }
        assertNull(session())

        type({ boot.onPasswordChange("lane456") }) { it.password == "lane456" }
        boot.login()
        awaitUntil { session() != null }
        // The group comes from the server's answer for this account.
        assertEquals("u-coach", session()!!.group)

        // Clearing the store directly, without logout; switching mode then waits for uiState to
        // show no session.
        runBlocking { backend.sessionStore.clear() }
        type({ boot.switchLoginMode() }) { it.loginMode == LoginMode.Phone && it.session == null }
        type({ boot.onPhoneChange("13800000001") }) { it.phone == "13800000001" }
        // No code was requested for this number in this part of the test, so this one is refused.
        type({ boot.onCodeChange("000000") }) { it.code == "000000" }
        boot.login()
        awaitUntil { message() == "验证码错误" }
        assertNull(session())
    }

    @Test
    fun unauthorizedAnswerClearsTheSession() {
        loginWithSmsCode("13800000001")
        // Dropping the server's tokens makes the stored token unauthorized, although it is still
        // kept locally.
        backend.server.state.accessTokens.clear()
        boot.checkLogin()
        awaitUntil { session() == null && message() == "请先登录" }
    }

    @Test
    fun expiringTokenIsRefreshedBeforeTheCall() {
        loginWithSmsCode("13800000001")
        val before = session()!!
        // The expiry is set 30 s ahead, which is near enough for checkLogin to refresh before
        // calling.
        runBlocking { backend.sessionStore.save(before.copy(expiresAtEpochSeconds = System.currentTimeMillis() / 1000 + 30)) }
        boot.checkLogin()
        awaitUntil { backend.server.requests.contains("POST /v2/default/refresh") && session()?.accessToken != before.accessToken }
        val after = session()!!
        // Refreshing hands out a new refresh token as well as a new access token.
        assertNotEquals(before.refreshToken, after.refreshToken)
        // The profile is loaded again along with the refresh.
        assertTrue(after.userJson.contains("王教练"))
    }

    @Test
    fun logoutEndsTheSessionOnBothSides() {
        loginWithSmsCode("13800000001")
        val token = session()!!.accessToken
        boot.logout()
        awaitUntil { session() == null }
        // Logout also removes the token on the server, not only the local session.
        assertTrue(backend.server.state.accessTokens[token] == null)
    }

    @Test
    fun wechatQuickLoginExchangesTheCodeFromTheCallback() {
        type({ boot.onAgreedTermsChange(true) }) { it.agreedToTerms }
        // Changing the phone number alone triggers the quick-login lookup for that number.
        boot.onPhoneChange("13800000001")
        awaitUntil { boot.uiState.value.quickLoginUser?.nickname == "王教练" }
        // No WeChat app here: authorizing says so, as on a phone without it.
        boot.confirmWechatAuthorization()
        awaitUntil { message() == "请先安装微信客户端" }

        // WeChat's answer reaches the callback activity with the state stored before sending.
        val state = WechatAuthCallbackStore.createPendingState(backend.context)
        val callback = Robolectric.buildActivity(WXEntryActivity::class.java).get()
        // A response whose state matches the stored one is exchanged for a session.
        callback.onResp(SendAuth.Resp().apply { code = "wx-grant-coach01"; this.state = state })
        awaitUntil { session()?.group == "wx-coach" }

        // The same state can't be used twice.
        callback.onResp(SendAuth.Resp().apply { code = "wx-grant-stranger"; this.state = state })
        awaitUntil { message() == "微信授权校验失败" }
    }
}
