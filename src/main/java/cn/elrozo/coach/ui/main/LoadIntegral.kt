/*
 * Fetches integral data into the UI state. Success stores the payload and restarts record paging
 * at page 1, failure stores a message, and both clear integralLoading.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.integral.IntegralRepository
import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.loadIntegral(repository: IntegralRepository) {
    runCatching { repository.loadIntegral() }
        .onSuccess { payload ->
            _uiState.update {
                // Records end when none came back or all are already loaded: 10 items of a total
                // of 10 gives true, and 10 of 30 gives false.
                it.copy(
                    integralSnapshot = payload,
                    integralRecordPage = 1,
                    integralRecordsFinished = payload.records.items.isEmpty() || payload.records.items.size >= payload.records.total,
                    integralMessage = "",
                    integralLoading = false,
                )
            }
        }
        .onFailure { error ->
            _uiState.update { it.copy(integralMessage = error.message ?: "积分数据加载失败", integralLoading = false) }
        }
}
