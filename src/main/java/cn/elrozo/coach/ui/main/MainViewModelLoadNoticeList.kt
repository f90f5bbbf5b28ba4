/*
 * Loads the notice list and stores it as noticeListSnapshot in the UI state. A failure keeps the
 * old snapshot and shows the error message or a fixed fallback text.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.notice.NoticeRepository
import kotlinx.coroutines.flow.update

internal suspend fun loadNoticeList(repository: NoticeRepository, model: MainViewModel) {
    runCatching { repository.loadNoticeList() }
        .onSuccess { snapshot -> model._uiState.update { it.copy(noticeLoading = false, noticeListSnapshot = snapshot, noticeMessage = "") } }
        .onFailure { error ->
            model._uiState.update {
                it.copy(noticeLoading = false, noticeMessage = error.message ?: "消息列表加载失败")
            }
        }
}
