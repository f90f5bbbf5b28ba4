package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.integral.IntegralRepository
import kotlinx.coroutines.flow.update

/**
 * Success replaces the integral payload and restarts record paging at page 1. Failure keeps the
 * old payload but stores an error.
 */
internal suspend fun MainViewModel.loadIntegral(repository: IntegralRepository) {
    runCatching { repository.loadIntegral() }
        .onSuccess { payload ->
            _uiState.update {
                it.copy(
                    integral = payload,
                    integralRecordsPage = 1,
                    integralRecordsHasMore = payload.records.items.isEmpty() || payload.records.items.size >= payload.records.total,
                    integralError = "",
                    isIntegralLoading = false,
                )
            }
        }
        .onFailure { error ->
            _uiState.update { it.copy(integralError = error.message ?: "积分数据加载失败", isIntegralLoading = false) }
        }
}
