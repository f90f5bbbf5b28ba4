package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.elrozo.coach.data.session.AuthSession
import cn.elrozo.coach.data.user.UserCenterRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(
    private val userCenterRepository: UserCenterRepository?,
) : ViewModel() {
    private val _uiState = MutableStateFlow(MainUiState())

    fun loadUserCenter(session: AuthSession?) {
        val repo = userCenterRepository
        if (repo == null) {
            _uiState.update { it.copy(userCenterError = "缺少 COACH_API_BASE_URL 配置") }
            return
        }
        // A null session leaves state untouched and starts no request.
        if (session == null) return
        _uiState.update { it.copy(userProfile = repo.profileFrom(session)) }
        // The loading check comes after the profile update, so a repeat call still refreshes the
        // profile from the new session but never starts a second fetch while one is running.
        if (_uiState.value.userCenterLoading) return
        viewModelScope.launch {
            _uiState.update { it.copy(userCenterLoading = true, userCenterError = "") }
            // Each call is wrapped separately, so a failed QR load does not stop the address load,
            // and a failure in either still ends loading.
            val qrResult = runCatching { repo.loadLessonQrUrl() }
            val addressResult = runCatching { repo.loadAddressName() }
            _uiState.update { state ->
                val snapshot = addressResult.getOrNull()
                // Blank address fields fall back to what the profile already has.
                val profile = state.userProfile?.let { current ->
                    if (snapshot == null) {
                        // A failed address load keeps the existing profile.
                        current
                    } else {
                        current.copy(
                            schoolName = snapshot.schoolName.ifBlank { current.schoolName },
                            addressName = snapshot.displayName,
                            provinceId = snapshot.provinceId.ifBlank { current.provinceId },
                            cityId = snapshot.cityId.ifBlank { current.cityId },
                            schoolId = snapshot.schoolId.ifBlank { current.schoolId },
                        )
                    }
                }
                state.copy(
                    userCenterLoading = false,
                    userProfile = profile,
                    lessonQrUrl = qrResult.getOrNull().orEmpty(),
                    userCenterError = qrResult.exceptionOrNull()?.message
                        ?: addressResult.exceptionOrNull()?.message.orEmpty(),
                )
            }
        }
    }

    fun loadUserHash() {
        val repo = userCenterRepository
        if (repo == null) {
            _uiState.update { it.copy(userHashError = "缺少用户 API 配置") }
            return
        }
        // Only one hash request runs at a time; calls made during loading are dropped.
        if (_uiState.value.userHashLoading) return
        viewModelScope.launch {
            _uiState.update { it.copy(userHashLoading = true, userHashError = "") }
            runCatching { repo.createUserHash(2) }
                .onSuccess { snapshot ->
                    _uiState.update { it.copy(userHashLoading = false, userHash = snapshot.hash) }
                }
                .onFailure { error ->
                    _uiState.update {
                        // A failure keeps the previous hash rather than clearing it.
                        it.copy(
                            userHashLoading = false,
                            userHashError = error.message ?: "用户加密信息加载失败",
                        )
                    }
                }
        }
    }
}
