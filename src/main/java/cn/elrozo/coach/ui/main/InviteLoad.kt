/*
 * Fetches either the student or the coach invite, stores its SMS text and QR code URL through the
 * repository, publishes it to the UI state and then prepares the QR image. The fetch time is
 * recorded on every success. A failure message appears only when neither an in-memory nor a cached
 * invite exists, so earlier data stays on screen without an error.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.invite.CoachInviteSnapshot
import cn.elrozo.coach.data.invite.InviteCachedSnapshot
import cn.elrozo.coach.data.invite.InviteRepository
import cn.elrozo.coach.data.invite.StudentInviteSnapshot
import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.loadInviteState(
    student: Boolean,
    repo: InviteRepository,
    hasMemory: Boolean,
    cached: InviteCachedSnapshot?,
) {
    runCatching {
        if (student) repo.loadStudentInvite() else repo.loadCoachInvite()
    }.onSuccess { data ->
        inviteLastFetchedAt = System.currentTimeMillis()
        // A result that is neither snapshot type only clears the loading flag, but prepareInviteQr
        // still receives it.
        when (data) {
            is StudentInviteSnapshot -> {
                repo.persistInvite(true, data.smsText, data.qrCodeUrl)
                _uiState.update { state ->
                    state.copy(
                        studentInvite = data,
                        inviteLoading = false,
                    )
                }
            }
            is CoachInviteSnapshot -> {
                repo.persistInvite(false, data.smsText, data.qrCodeUrl)
                _uiState.update { state ->
                    state.copy(
                        coachInvite = data,
                        inviteLoading = false,
                    )
                }
            }
            else -> _uiState.update { it.copy(inviteLoading = false) }
        }
        prepareInviteQr(repo, student, data)
    }.onFailure { e ->
        if (!hasMemory && cached == null) {
            _uiState.update { state ->
                state.copy(
                    inviteLoading = false,
                    inviteMessage = e.message ?: "邀请信息加载失败",
                )
            }
        }
    }
}
