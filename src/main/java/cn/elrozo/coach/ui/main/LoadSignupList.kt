package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.student.StudentRepository

import kotlinx.coroutines.flow.update

/**
 * Fetch one page of the student signup (报名) list.
 *
 * Writes success / failure states into [MainViewModel].
 *
 * @param repo student repository to query.
 * @param pageNumber page index; 1 = first page (full reset).
 * @param model MainViewModel to dispatch success/failure into.
 */
internal suspend fun loadSignupList(
    repo: StudentRepository,
    pageNumber: Int,
    model: MainViewModel,
) {
    // Page 1 replaces the list and any later page appends. Requesting the same later page twice
    // would duplicate its items.
    runCatching { repo.loadSignups(pageNumber) }
        .onSuccess { page ->
            model._uiState.update { s ->
                val merged =
                    if (pageNumber == 1) {
                        page.items
                    } else {
                        // Items already present are not removed as duplicates.
                        s.signupListItems + page.items
                    }
                // With total 25 and pages of 10, after page 3 merged.size is 25, so signupListFinished
                // is true.
                s.copy(
                    signupListLoading = false,
                    signupListItems = merged,
                    signupListPage = pageNumber,
                    signupListFinished = page.items.isEmpty() || merged.size >= page.total,
                    signupListMessage = "",
                )
            }
        }.onFailure { e ->
            model._uiState.update { s ->
                s.copy(
                    signupListLoading = false,
                    signupListMessage = e.message ?: "报名列表加载失败",
                )
            }
        }
}
