/*
 * Loads the integral ranking into the view model's UI state and ends the loading flag on either
 * outcome.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.integral.IntegralRepository
import cn.elrozo.coach.data.integral.IntegralSnapshot
import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.loadIntegralRankingState(
    repo: IntegralRepository,
    snapshot: IntegralSnapshot,
) {
    // On success the stored snapshot is rebuilt from the passed-in snapshot, not from the current
    // state. On failure the stored snapshot is kept, and the exception message or a fixed fallback
    // text is shown.
    runCatching { repo.loadRanking() }
        .onSuccess { ranking ->
            _uiState.update { state ->
                state.copy(
                    integralLoading = false,
                    integralSnapshot = snapshot.copy(ranking = ranking),
                    integralMessage = "",
                )
            }
        }
        .onFailure { e ->
            _uiState.update { state ->
                state.copy(
                    integralLoading = false,
                    integralMessage = e.message ?: "积分排行榜加载失败",
                )
            }
        }
}
