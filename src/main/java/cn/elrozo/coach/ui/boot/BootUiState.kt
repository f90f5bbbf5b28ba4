/*
 * Holds one immutable snapshot of the login screen: inputs, login mode, code countdown, loading
 * flag, message and session.
 */
package cn.elrozo.coach.ui.boot

import cn.elrozo.coach.data.session.AuthSession

/**
 * Every field has a default, so BootUiState() is an empty, logged-out starting state; changes are
 * made with copy().
 */
data class BootUiState(
    val apiConfigured: Boolean = false,
    val loggedIn: Boolean = false,
    val loginMode: LoginMode = LoginMode.Phone,
    val phone: String = "",
    val code: String = "",
    val username: String = "",
    val password: String = "",
    val agreedToTerms: Boolean = false,
    val codeSecondsRemaining: Int = 0,
    val loading: Boolean = false,
    val quickLoginUser: QuickLoginUser? = null,
    val message: String = "",
    val session: AuthSession? = null,
)
