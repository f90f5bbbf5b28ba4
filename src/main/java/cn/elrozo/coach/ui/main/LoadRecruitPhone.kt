package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.recruit.RecruitRepository

import kotlinx.coroutines.flow.update

/**
 * On-demand fetch of one recruit lead's phone number.
 *
 * @param repo RecruitRepository to query.
 * @param id recruit lead id.
 * @param model MainViewModel to dispatch phone success/failure into.
 */
internal suspend fun loadRecruitPhone(
    repo: RecruitRepository,
    id: String,
    model: MainViewModel,
) {
    // On success the error resets to empty, and on failure the previous phone stays in state.
    // Callers must clear it if a stale number from another lead could show.
    runCatching { repo.loadRecruitPhone(id) }.onSuccess { phone ->
        model._uiState.update { s ->
            s.copy(recruitPhoneLoading = false, recruitPhone = phone, recruitPhoneMessage = "")
        }
    }.onFailure { e ->
        model._uiState.update { s ->
            s.copy(recruitPhoneLoading = false, recruitPhoneMessage = e.message ?: "招生手机号加载失败")
        }
    }
}
