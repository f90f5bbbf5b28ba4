package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.recruit.RecruitRepository

import kotlinx.coroutines.flow.update

/**
 * Fetch one page of recruit leads.
 *
 * @param repo RecruitRepository to query.
 * @param page request page.
 * @param latitude device latitude.
 * @param longitude device longitude.
 * @param model MainViewModel to dispatch success/failure into.
 * @param reset true = replace the existing items, false = append to existing items.
 */
internal suspend fun loadRecruitPage(
    repo: RecruitRepository,
    page: Int,
    latitude: Double,
    longitude: Double,
    model: MainViewModel,
    reset: Boolean,
) {
    // Page size is fixed at 10. runCatching also catches CancellationException, so a cancelled
    // load ends in the failure branch with loading cleared.
    runCatching { repo.loadRecruit(page, 10, latitude, longitude) }
        .onSuccess { loaded ->
            model._uiState.update { s ->
                val mergedItems =
                    if (reset) loaded.items else s.recruitSnapshot?.items.orEmpty() + loaded.items
                // The merged list goes back into the snapshot, while count and other fields come
                // from the latest page. With reset false, 10 old items plus 10 new give 20 against
                // that count.
                val mergedSnap = loaded.copy(items = mergedItems)
                // Loading is cleared before any state is read, so a retry is never blocked by a
                // stale flag.
                s.copy(
                    recruitLoading = false,
                    recruitSnapshot = mergedSnap,
                    recruitPage = page,
                    // No more pages once a page comes back empty or all items are loaded.
                    recruitFinished = loaded.items.isEmpty() || mergedItems.size >= loaded.count,
                    // An empty message clears any previous failure.
                    recruitMessage = "",
                )
            }
        }.onFailure { e ->
            model._uiState.update { s ->
                s.copy(
                    recruitLoading = false,
                    recruitMessage = e.message ?: "招生线索加载失败",
                )
            }
        }
}
