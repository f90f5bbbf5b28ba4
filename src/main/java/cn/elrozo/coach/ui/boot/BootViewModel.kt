/*
 * Drives a login screen's state, offering password, SMS-code and WeChat quick login, plus session
 * refresh, check and logout. User input and results are written into formState, which is combined
 * with the stored session into uiState for the UI. Most repository calls go through runAuthAction,
 * which sets loading, runs the call and writes a message. WeChat login has two steps:
 * checkQuickLogin looks up the phone number, then confirmWechatAuthorization starts authorization.
 * The result arrives on the authenticator's results flow, which init connects to
 * handleWechatAuthResult.
 */
package cn.elrozo.coach.ui.boot

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.elrozo.coach.auth.WechatAuthResult
import cn.elrozo.coach.auth.WechatAuthenticator
import cn.elrozo.coach.core.AppConfig
import cn.elrozo.coach.data.auth.AuthRepository
import cn.elrozo.coach.data.network.ApiException
import cn.elrozo.coach.data.session.SessionStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class BootViewModel(
    appConfig: AppConfig,
    private val sessionStore: SessionStore,
    private val authRepository: AuthRepository?,
    private val deviceIdProvider: () -> String,
    private val wechatAuthenticator: WechatAuthenticator?,
) : ViewModel() {
    private val wechatAppId = appConfig.wechatAppId
    /**
     * Quick login needs both a non-blank v1 base URL and an authenticator reporting itself
     * configured; a null authenticator makes this false.
     */
    private val wechatConfigured = appConfig.apiV1BaseUrl.isNotBlank() &&
        wechatAuthenticator?.isConfigured == true
    private val prefillDebugLogin = appConfig.isDebugBuild && appConfig.hasPrefilledTestLogin
    /**
     * Debug builds start in password mode with the test credentials filled in, or empty strings
     * when those are null. Terms are pre-agreed only when a prefilled test login also exists.
     */
    private val formState = MutableStateFlow(
        BootUiState(
            apiConfigured = appConfig.isApiConfigured,
            loginMode = if (appConfig.isDebugBuild) LoginMode.Password else LoginMode.Phone,
            username = if (appConfig.isDebugBuild) appConfig.testLoginUsername.orEmpty() else "",
            password = if (appConfig.isDebugBuild) appConfig.testLoginPassword.orEmpty() else "",
            agreedToTerms = prefillDebugLogin,
        ),
    )
    /**
     * Jobs are kept so a new timer or phone check can cancel the previous one before starting.
     */
    private var codeTimerJob: Job? = null
    private var quickLoginCheckJob: Job? = null
    /**
     * Set while the external WeChat authorization is in progress. Cleared by a result, a decline,
     * an authorize failure or a resume.
     */
    private var wechatAuthorizationPending = false

    init {
        // Results are collected for the lifetime of viewModelScope, so a result can arrive even
        // after the screen has stopped observing uiState.
        wechatAuthenticator?.results
            ?.onEach(::handleWechatAuthResult)
            ?.launchIn(viewModelScope)
    }

    /**
     * Session comes from the store and form fields from formState; apiConfigured, loggedIn and
     * session are always overwritten here, so formState's own copies of them are never read
     * through uiState.
     */
    val uiState: StateFlow<BootUiState> = combine(sessionStore.session, formState) { session, form ->
        form.copy(
            apiConfigured = appConfig.isApiConfigured,
            loggedIn = session != null,
            session = session,
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000L),
        initialValue = BootUiState(apiConfigured = appConfig.isApiConfigured),
    )

    fun switchLoginMode() {
        // Switching mode in either direction drops any quick-login prompt and message, so a prompt
        // does not carry over between modes.
        formState.update {
            it.copy(
                loginMode = if (it.loginMode == LoginMode.Phone) LoginMode.Password else LoginMode.Phone,
                quickLoginUser = null,
                message = "",
            )
        }
    }

    fun onPhoneChange(value: String) {
        // Non-digits are stripped and the result is capped at 11 characters. For example
        // "138-0013-8000x" becomes "13800138000", which then matches PHONE_PATTERN.
        val phone = value.filter { it.isDigit() }.take(11)
        // The previous lookup is cancelled so it cannot overwrite state for a number that is no
        // longer entered.
        quickLoginCheckJob?.cancel()
        formState.update {
            it.copy(
                phone = phone,
                quickLoginUser = null,
                message = "",
            )
        }
        checkQuickLogin(phone)
    }

    fun onCodeChange(value: String) = formState.update { it.copy(code = value, message = "") }

    fun onUsernameChange(value: String) = formState.update { it.copy(username = value, message = "") }

    fun onPasswordChange(value: String) = formState.update { it.copy(password = value, message = "") }

    fun onAgreedTermsChange(value: Boolean) {
        // Unticking the terms drops the prompt. Ticking them re-runs the lookup on the current
        // phone, because checkQuickLogin returns early while the terms are not agreed.
        quickLoginCheckJob?.cancel()
        formState.update {
            it.copy(
                agreedToTerms = value,
                quickLoginUser = if (value) it.quickLoginUser else null,
                message = "",
            )
        }
        if (value) {
            checkQuickLogin(formState.value.phone)
        }
    }

    private fun checkQuickLogin(phone: String) {
        // The lookup only runs with terms agreed, WeChat configured, a repository present and a
        // full match on PHONE_PATTERN (11 digits, a leading 1, second digit 3–9).
        if (!formState.value.agreedToTerms || !wechatConfigured || authRepository == null || !phone.matches(PHONE_PATTERN)) return
        quickLoginCheckJob = viewModelScope.launch {
            try {
                val result = authRepository.checkPhone(phone)
                formState.update {
                    // A result is applied only if the phone and agreement still match what was
                    // looked up. Otherwise the state is left unchanged, which covers late replies
                    // for an old number.
                    if (it.phone == phone && it.agreedToTerms) {
                        it.copy(
                            quickLoginUser = if (result.status == 1) {
                                QuickLoginUser(
                                    nickname = result.nickname.ifBlank { "微信用户" },
                                    avatarUrl = result.avatarUrl,
                                )
                            } else {
                                null
                            },
                            message = result.message.takeIf { result.status < 0 }.orEmpty(),
                        )
                    } else {
                        it
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                formState.update {
                    if (it.phone == phone && it.agreedToTerms) {
                        it.copy(message = error.message ?: "微信快捷登录校验失败")
                    } else {
                        it
                    }
                }
            }
        }
    }

    fun declineQuickLogin() {
        wechatAuthorizationPending = false
        formState.update { it.copy(quickLoginUser = null, loading = false, message = "") }
    }

    fun confirmWechatAuthorization() {
        // Reads the combined state, so the check sees the fields currently emitted by uiState.
        val state = uiState.value
        if (!state.agreedToTerms) {
            formState.update { it.copy(message = "请先阅读并同意用户服务协议和隐私政策") }
            return
        }
        // Authorization only starts after a lookup has produced a quick-login user. Without one,
        // the call does nothing.
        if (state.quickLoginUser == null) return
        if (!wechatConfigured || wechatAuthenticator == null) {
            formState.update { it.copy(message = "微信快捷登录未配置") }
            return
        }
        wechatAuthorizationPending = true
        formState.update { it.copy(loading = true, message = "") }
        // Only a synchronous launch failure is handled here. A successful launch leaves loading on
        // until a result arrives or the app resumes.
        wechatAuthenticator.authorize().onFailure { error ->
            wechatAuthorizationPending = false
            formState.update { it.copy(loading = false, message = error.message ?: "无法拉起微信授权") }
        }
    }

    fun onAppResumed() {
        // If the app comes back to the foreground while still pending, no result has cleared the
        // flag. Loading and the prompt are then dropped so the screen is not stuck.
        if (wechatAuthorizationPending) {
            wechatAuthorizationPending = false
            formState.update { it.copy(loading = false, quickLoginUser = null, message = "") }
        }
    }

    fun sendSmsCode() {
        val state = uiState.value
        // Resending is blocked while the countdown is above zero.
        if (state.codeSecondsRemaining > 0) return
        if (!state.agreedToTerms) {
            formState.update { it.copy(message = "请先阅读并同意用户服务协议和隐私政策") }
            return
        }
        if (!state.phone.trim().matches(PHONE_PATTERN)) {
            formState.update { it.copy(message = "请填写正确手机号码") }
            return
        }
        // The countdown starts only after the repository call succeeds.
        runAuthAction(successMessage = "验证码已发送", afterSuccess = ::startCodeTimer) { repository, currentState ->
            repository.sendSmsCode(currentState.phone.trim())
        }
    }

    fun login() {
        val state = uiState.value
        if (!state.agreedToTerms) {
            formState.update { it.copy(message = "请先阅读并同意用户服务协议和隐私政策") }
            return
        }
        // Password mode needs a username and password. Phone mode needs a phone number and code.
        // In both cases the values are trimmed and sent with the current device id. The password
        // is not trimmed.
        if (state.loginMode == LoginMode.Password) {
            if (state.username.isBlank() || state.password.isBlank()) {
                formState.update { it.copy(message = "必填项不能为空") }
                return
            }
            runAuthAction(successMessage = "登录成功") { repository, currentState ->
                repository.passwordLogin(
                    username = currentState.username.trim(),
                    password = currentState.password,
                    deviceId = deviceIdProvider(),
                )
            }
            return
        }

        if (state.phone.isBlank() || state.code.isBlank()) {
            formState.update { it.copy(message = "必填项不能为空") }
            return
        }

        runAuthAction(successMessage = "登录成功") { repository, currentState ->
            repository.phoneLogin(
                phone = currentState.phone.trim(),
                code = currentState.code.trim(),
                deviceId = deviceIdProvider(),
            )
        }
    }

    fun refresh() {
        runAuthAction(successMessage = "登录态已刷新") { repository, currentState ->
            val current = currentState.session ?: error("未登录")
            val refreshToken = current.refreshToken
            require(refreshToken.isNotBlank()) { "没有 refresh_token" }
            require(current.group.isNotBlank()) { "没有登录 group，请重新登录" }
            repository.refresh(refreshToken = refreshToken, group = current.group)
        }
    }

    fun checkLogin() {
        // Without a repository the check is skipped silently, unlike runAuthAction, which shows a
        // configuration message.
        val repository = authRepository ?: return
        viewModelScope.launch {
            runCatching {
                repository.checkLogin()
            }.onFailure { error ->
                if (error is ApiException && error.code == 401) {
                    sessionStore.clear()
                }
                formState.update { it.copy(message = error.message ?: "登录态校验失败") }
            }
        }
    }

    fun logout() {
        runAuthAction(successMessage = "已退出登录") { repository, _ ->
            repository.logout()
        }
    }

    private fun runAuthAction(
        successMessage: String,
        afterSuccess: () -> Unit = {},
        action: suspend (AuthRepository, BootUiState) -> Unit,
    ) {
        val repository = authRepository
        if (repository == null) {
            formState.update { it.copy(message = "缺少 COACH_API_BASE_URL 配置") }
            return
        }

        // The state is captured before launching, so the action works on the fields as they were
        // when the user acted, even if they are edited during the request.
        val state = uiState.value
        viewModelScope.launch {
            formState.update { it.copy(loading = true, message = "") }
            runCatching {
                action(repository, state)
            }.onSuccess {
                // afterSuccess runs before the success message is written. For SMS this starts the
                // timer.
                afterSuccess()
                formState.update {
                    it.copy(
                        loading = false,
                        message = successMessage,
                    )
                }
            }.onFailure { error ->
                formState.update {
                    it.copy(
                        loading = false,
                        message = error.message ?: "请求失败",
                    )
                }
            }
        }
    }

    private fun startCodeTimer() {
        codeTimerJob?.cancel()
        codeTimerJob = viewModelScope.launch {
            // Shows 60 down to 1, one second apart, then resets to 0, which allows sending again.
            for (remaining in 60 downTo 1) {
                formState.update { it.copy(codeSecondsRemaining = remaining) }
                delay(1_000L)
            }
            formState.update { it.copy(codeSecondsRemaining = 0) }
        }
    }

    override fun onCleared() {
        // Both jobs are cancelled explicitly before clearing.
        codeTimerJob?.cancel()
        quickLoginCheckJob?.cancel()
        super.onCleared()
    }

    private suspend fun handleWechatAuthResult(result: WechatAuthResult) {
        // The pending flag is cleared first, so a later onAppResumed will not also reset the
        // state.
        wechatAuthorizationPending = false
        when (result) {
            is WechatAuthResult.Error -> {
                formState.update { it.copy(loading = false, message = result.message) }
            }

            is WechatAuthResult.Success -> {
                val repository = authRepository ?: run {
                    formState.update { it.copy(loading = false, message = "缺少登录 API 配置") }
                    return
                }
                // Agreement is checked again here because the terms can be unticked while the user
                // is away in WeChat.
                if (!formState.value.agreedToTerms) {
                    formState.update { it.copy(loading = false, message = "请先阅读并同意用户服务协议和隐私政策") }
                    return
                }
                formState.update { it.copy(loading = true, message = "") }
                try {
                    // The WeChat code is exchanged with a fixed group and the configured app id.
                    // On success, only the message is set here.
                    repository.wxLogin(
                        params = mapOf(
                            "code" to result.code,
                            "group" to "wx-coach",
                            "app_id" to wechatAppId,
                        ),
                        deviceId = deviceIdProvider(),
                    )
                    formState.update {
                        it.copy(loading = false, message = "登录成功")
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Throwable) {
                    formState.update { it.copy(loading = false, message = error.message ?: "微信登录失败") }
                }
            }
        }
    }

    private companion object {
        private val PHONE_PATTERN = Regex("^1(3|4|5|6|7|8|9)\\d{9}$")
    }
}
