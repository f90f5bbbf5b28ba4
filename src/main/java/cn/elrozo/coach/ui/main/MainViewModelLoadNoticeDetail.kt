package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.notice.NoticeRepository
import kotlinx.coroutines.flow.update

internal suspend fun loadNoticeDetail(repository: NoticeRepository, noticeId: String, model: MainViewModel) {
    // Both outcomes clear noticeLoading; on failure the previous noticeDetail stays and only the
    // message changes.
    runCatching { repository.loadNoticeDetail(noticeId) }
        .onSuccess { detail -> model._uiState.update { it.copy(noticeLoading = false, noticeDetail = detail, noticeMessage = "") } }
        .onFailure { error ->
            model._uiState.update {
                it.copy(noticeLoading = false, noticeMessage = error.message ?: "消息详情加载失败")
            }
        }
}
