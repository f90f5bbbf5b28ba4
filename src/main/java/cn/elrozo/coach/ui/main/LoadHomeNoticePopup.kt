package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.notice.NoticeRepository
import kotlinx.coroutines.flow.update

/**
 * A failed load leaves homeNoticePopup unchanged, and no error is surfaced to the UI state.
 */
internal suspend fun MainViewModel.loadHomeNoticePopup(repository: NoticeRepository) {
    runCatching { repository.loadLatestNotice() }
        .onSuccess { notice ->
            _uiState.update { it.copy(homeNoticePopup = notice) }
        }
}
