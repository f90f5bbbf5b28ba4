/*
 * Loads one page of integral records and merges it into the UI state. Page 1 replaces the caller's
 * snapshot records, and later pages are appended to them. Loading ends on either outcome, and a
 * failure keeps the stored records and page number.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.integral.IntegralRepository
import cn.elrozo.coach.data.integral.IntegralSnapshot
import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.loadIntegralRecordsState(
    repo: IntegralRepository,
    page: Int,
    snapshot: IntegralSnapshot,
) {
    runCatching { repo.loadRecords(page) }
        .onSuccess { recordPage ->
            _uiState.update { state ->
                val mergedItems = when (page) {
                    // Page 1 starts over, so a refresh drops earlier items. For example, holding
                    // 20 items and receiving 10 on page 2 gives 30.
                    1 -> recordPage.items
                    else -> snapshot.records.items + recordPage.items
                }
                // Only the items are accumulated. The total and the page's other fields come from
                // the latest fetched page.
                val mergedPage = recordPage.copy(items = mergedItems)
                state.copy(
                    integralLoading = false,
                    integralSnapshot = snapshot.copy(records = mergedPage),
                    integralRecordPage = page,
                    // True once an empty page arrives or all records are loaded
                    integralRecordsFinished = recordPage.items.isEmpty() || mergedItems.size >= recordPage.total,
                    integralMessage = "",
                )
            }
        }
        .onFailure { e ->
            _uiState.update { state ->
                state.copy(
                    integralLoading = false,
                    integralMessage = e.message ?: "积分明细加载失败",
                )
            }
        }
}
