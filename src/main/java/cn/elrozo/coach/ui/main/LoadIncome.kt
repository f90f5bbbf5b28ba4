/*
 * Fetches income for the session into the UI state. Success stores the payload and restarts paging
 * at page 1, failure stores a message, and both clear incomeLoading.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.income.IncomeRepository
import cn.elrozo.coach.data.session.AuthSession
import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.loadIncome(repository: IncomeRepository, session: AuthSession) {
    runCatching { repository.loadIncome(session) }
        .onSuccess { payload ->
            _uiState.update {
                // Paging ends when no orders came back or all are already loaded: 20 orders of an
                // orderTotal of 20 gives true, and 20 of 45 gives false.
                it.copy(
                    incomeSnapshot = payload,
                    incomePage = 1,
                    incomeFinished = payload.orders.isEmpty() || payload.orders.size >= payload.orderTotal,
                    incomeMessage = "",
                    incomeLoading = false,
                )
            }
        }
        .onFailure { error ->
            _uiState.update { it.copy(incomeMessage = error.message ?: "收益数据加载失败", incomeLoading = false) }
        }
}
