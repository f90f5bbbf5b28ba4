/*
 * Builds a BootViewModel for ViewModelProvider by passing its five stored dependencies straight
 * through; authRepository and wechatAuthenticator may be null.
 */
package cn.elrozo.coach.ui.boot

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import cn.elrozo.coach.auth.WechatAuthenticator
import cn.elrozo.coach.core.AppConfig
import cn.elrozo.coach.data.auth.AuthRepository
import cn.elrozo.coach.data.session.SessionStore

class BootViewModelFactory(
    private val appConfig: AppConfig,
    private val sessionStore: SessionStore,
    private val authRepository: AuthRepository?,
    private val deviceIdProvider: () -> String,
    private val wechatAuthenticator: WechatAuthenticator?,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any class that BootViewModel cannot be assigned to fails here with an
        // IllegalArgumentException naming that class, which keeps the unchecked cast below valid.
        require(modelClass.isAssignableFrom(BootViewModel::class.java)) {
            "Unknown ViewModel class: ${modelClass.name}"
        }
        // Each call builds a new instance; keeping it across configuration changes is the
        // provider's job, not this factory's.
        return BootViewModel(
            appConfig,
            sessionStore,
            authRepository,
            deviceIdProvider,
            wechatAuthenticator,
        ) as T
    }
}
