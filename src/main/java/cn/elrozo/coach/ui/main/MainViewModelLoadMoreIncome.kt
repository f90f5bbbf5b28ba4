/*
 * Appends one fetched page of income orders to the given snapshot and writes the result into the
 * view model's UI state. Success and failure both clear incomeLoading, but only success advances
 * incomePage.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.income.IncomeRepository
import cn.elrozo.coach.data.income.IncomeSnapshot
import kotlinx.coroutines.flow.update

internal suspend fun loadMoreIncome(repository: IncomeRepository, pageNumber: Int, model: MainViewModel, snapshot: IncomeSnapshot) {
    runCatching { repository.loadOrders(pageNumber) }
        .onSuccess { page ->
            model._uiState.update {
                // With 20 held orders, a 20-item page and a total of 45, this gives 40 orders, so
                // incomeFinished stays false.
                val orders = snapshot.orders + page.items
                val nextSnapshot = snapshot.copy(orderTotal = page.total, orders = orders)
                it.copy(
                    incomeSnapshot = nextSnapshot,
                    incomePage = pageNumber,
                    // The list is finished once a page comes back empty or every order is loaded.
                    incomeFinished = page.items.isEmpty() || orders.size >= page.total,
                    incomeLoading = false,
                    incomeMessage = ""
                )
            }
        }
        .onFailure { error ->
            model._uiState.update {
                it.copy(incomeLoading = false, incomeMessage = error.message ?: "收益订单加载失败")
            }
        }
}
