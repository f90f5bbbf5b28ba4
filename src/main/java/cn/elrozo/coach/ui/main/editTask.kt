package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.RoadPlanDetail
import cn.elrozo.coach.data.road.RoadPlanEditRequest
import cn.elrozo.coach.data.road.RoadPlanRepository
import kotlinx.coroutines.flow.update

internal suspend fun RoadPlanViewModel.editTask(
    detail: RoadPlanDetail,
    name: String,
    fieldId: Long,
    startLabel: String,
    repo: RoadPlanRepository,
) {
    try {
        // The request carries the detail's version, and name and start label are sent with
        // surrounding whitespace trimmed.
        val request = RoadPlanEditRequest(
            detail.id,
            detail.version,
            name.trim(),
            fieldId,
            startLabel.trim(),
        )
        runCatching {
            repo.edit(request)
        }.onSuccess {
            _uiState.update { it.copy(isSaving = false, message = "线路已保存") }
            // Reloading after success refreshes the detail from the repository, including its
            // version.
            loadDetail(detail.id)
        }.onFailure { error ->
            _uiState.update {
                it.copy(
                    isSaving = false,
                    message = error.message ?: "线路编辑失败",
                )
            }
        }
    } finally {
        // Runs whether the edit succeeded, failed or threw, so deferred collection loads always
        // resume.
        startPendingCollectionLoad()
    }
}
