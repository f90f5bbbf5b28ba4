package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.elrozo.coach.data.access.AccessRepository
import cn.elrozo.coach.data.user.UserCenterRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel : ViewModel() {
    private val accessRepository: AccessRepository?
    private val userCenterRepository: UserCenterRepository?
    private val _uiState: MutableStateFlow<MainUiState>

    fun logOffUser(onSuccess: () -> Unit) {
        val repository = userCenterRepository ?: return
        // A second call while a log-off is in flight returns here, so the repository is asked at
        // most once at a time; the flag is only checked, it is set inside the coroutine.
        if (_uiState.value.userProfileSaving) {
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(userProfileSaving = true, userActionNotice = "") }
            runCatching {
                // A reply with negative status is turned into a thrown error so it takes the
                // failure path and its message reaches the notice.
                repository.logOffUser(emptyMap()).also { saved ->
                    if (saved.status < 0) error(saved.message)
                }
            }.onSuccess { saved ->
                _uiState.update { it.copy(userProfileSaving = false) }
                // Runs only after the saving flag is cleared, on the scope's dispatcher.
                onSuccess()
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        userProfileSaving = false,
                        userActionNotice = error.message ?: "账号注销失败",
                    )
                }
            }
        }
    }

    fun loadAccess() {
        val repository = accessRepository
        // Without a repository no request is made; the message names the missing configuration
        // instead.
        if (repository == null) {
            _uiState.update { it.copy(tokenInterfaceMessage = "缺少 COACH_API_V1_BASE_URL 配置") }
            return
        }
        if (_uiState.value.accessLoading) {
            return
        }
        viewModelScope.launch {
            // Clears any earlier message so an old failure does not linger during the reload.
            _uiState.update { it.copy(accessLoading = true, tokenInterfaceMessage = "") }
            runCatching {
                repository.loadAccess()
            }.onSuccess { snapshot ->
                _uiState.update {
                    it.copy(
                        accessLoading = false,
                        accessSnapshot = snapshot,
                        tokenInterfaceMessage = "",
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        accessLoading = false,
                        tokenInterfaceMessage = error.message ?: "权限数据加载失败",
                    )
                }
            }
        }
    }

}
