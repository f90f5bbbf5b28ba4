package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.elrozo.coach.data.invite.CoachInviteSnapshot
import cn.elrozo.coach.data.invite.InviteRepository
import cn.elrozo.coach.data.invite.StudentInviteSnapshot
import cn.elrozo.coach.data.version.VersionRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(
    private val versionRepository: VersionRepository?,
) : ViewModel() {
    private val _uiState = MutableStateFlow(MainUiState())

    // 读取缓存或准备邀请二维码位图，并写入当前角色对应的状态。
    private suspend fun prepareInviteQr(
        repo: InviteRepository,
        studentRole: Boolean,
        invite: Any?,
    ) {
        val rawPayload = when (invite) {
            is StudentInviteSnapshot -> invite.qrCodeUrl
            is CoachInviteSnapshot -> invite.qrCodeUrl
            else -> return
        }
        if (rawPayload.isBlank()) return
        // Try the cache first, keyed by role and payload. Only on a miss does the student path
        // fetch and the coach path generate locally.
        val decoded = repo.readCachedQrBitmap(studentRole, rawPayload)
            ?: if (studentRole) {
                repo.fetchStudentQrBitmap(rawPayload)
            } else {
                // 教练成员邀请二维码在 Default 调度器上生成，成功后尝试写入缓存，写入失败时忽略。
                withContext(Dispatchers.Default) { prepareInviteQrBitmap(rawPayload) }
                    ?.also { bitmap ->
                        try {
                            repo.persistQrBitmap(false, bitmap)
                        } catch (ignored: Exception) {
                        }
                    }
            }
        // A null bitmap keeps the previous QR in state, so a failed fetch or generation never
        // clears an image already shown.
        _uiState.update { state ->
            if (studentRole) {
                state.copy(studentInviteQr = decoded ?: state.studentInviteQr)
            } else {
                state.copy(coachInviteQr = decoded ?: state.coachInviteQr)
            }
        }
    }

    fun loadVersion() {
        val repository = versionRepository
        // Without a repository the status text is the only signal and no loading flag is set, so
        // later calls return here again.
        if (repository == null) {
            _uiState.update { state ->
                state.copy(
                    versionStatus = "缺少版本检查 API 配置",
                )
            }
            return
        }
        // Guards against overlapping checks. The flag is set inside the coroutine, so two calls in
        // the same frame can both pass this check.
        if (_uiState.value.versionLoading) return
        viewModelScope.launch {
            _uiState.update { state ->
                state.copy(
                    versionLoading = true,
                    versionStatus = "",
                )
            }
            // runCatching also catches cancellation, so a cancelled check reports its message as
            // the status.
            runCatching {
                repository.loadVersion()
            }.onSuccess { snapshot ->
                val releaseApk = snapshot.apk?.takeIf { apk ->
                    apk.path.substringBefore('?').endsWith(".apk", ignoreCase = true) &&
                        isNewerVersion("1.6.160", apk.version)
                }
                _uiState.update { state ->
                    state.copy(
                        versionLoading = false,
                        versionSnapshot = snapshot,
                        releaseApk = releaseApk,
                        versionStatus = when {
                            releaseApk != null -> "发现新版本 V${releaseApk.version}"
                            // A published APK that fails the path or version check shows "up to
                            // date", not "no package".
                            snapshot.apk == null -> "当前服务端未发布原生 APK 更新包"
                            else -> "已经是最新版本"
                        },
                    )
                }
            }.onFailure { error ->
                _uiState.update { state ->
                    state.copy(
                        versionLoading = false,
                        versionStatus = error.message ?: "版本检查失败",
                    )
                }
            }
        }
    }

}
