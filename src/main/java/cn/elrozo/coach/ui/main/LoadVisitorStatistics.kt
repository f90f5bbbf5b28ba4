/*
 * Loads visitor statistics in pages of 12 and stores the merged snapshot in the model's UI state.
 * Page 1 fetches a full snapshot, while later pages fetch only records and append them to the
 * snapshot already held. Page 1 must therefore succeed before any later page.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.statistics.StatisticsRepository
import kotlinx.coroutines.flow.update

internal suspend fun loadVisitorStatistics(
    page: Int,
    repository: StatisticsRepository,
    model: MainViewModel,
) {
    runCatching {
        if (page == 1) {
            repository.loadVisitorStatistics(1, 12)
        } else {
            val latestPage = repository.loadVisitorRecords(page, 12)
            // If no snapshot is held yet, error throws inside runCatching, so the failure branch
            // reports it as the message.
            val current = model._uiState.value.visitorStatisticsSnapshot
                ?: error("访客统计尚未加载")
            current.copy(
                totalCount = latestPage.totalCount,
                records = current.records + latestPage.items,
            )
        }
    }.onSuccess { snapshot ->
        model._uiState.update {
            // Paging is finished with no records or once held records reach totalCount, e.g. 24 of
            // 24.
            it.copy(
                visitorStatisticsSnapshot = snapshot,
                visitorStatisticsPage = page,
                visitorStatisticsFinished = snapshot.records.isEmpty() ||
                    snapshot.records.size >= snapshot.totalCount,
                visitorStatisticsLoading = false,
                visitorStatisticsMessage = "",
            )
        }
    }.onFailure { error ->
        model._uiState.update {
            it.copy(
                visitorStatisticsLoading = false,
                visitorStatisticsMessage = error.message ?: "访客统计加载失败",
            )
        }
    }
}
