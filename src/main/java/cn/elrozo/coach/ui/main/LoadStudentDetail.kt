/*
 * Fetches one member's login stats and writes the outcome into the model's UI state, clearing the
 * detail loading flag on success and on failure.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.student.StudentLoginRepository
import kotlinx.coroutines.flow.update

internal suspend fun loadStudentDetail(
    repository: StudentLoginRepository,
    memberId: String,
    model: MainViewModel,
) {
    runCatching { repository.loadStudentLoginStats(memberId) }
        .onSuccess { stats ->
            model._uiState.update {
                it.copy(
                    studentDetailLoading = false,
                    studentLoginStats = stats,
                    studentDetailMessage = "",
                )
            }
        }
        .onFailure { error ->
            model._uiState.update {
                // Failure leaves the previous studentLoginStats in place and only sets the
                // message, falling back to fixed text when the exception has none.
                it.copy(
                    studentDetailLoading = false,
                    studentDetailMessage = error.message ?: "学员登录情况加载失败",
                )
            }
        }
}
