/*
 * Loads one page of students and merges it into the model's UI state, replacing the list for page
 * 1 and appending for later pages.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.student.StudentRepository
import kotlinx.coroutines.flow.update

internal suspend fun loadStudentList(
    repository: StudentRepository,
    page: Int,
    model: MainViewModel,
) {
    runCatching { repository.loadStudents("1", page) }
        .onSuccess { pageData ->
            model._uiState.update {
                // Page 1 replaces the list, so a refresh drops stale rows; later pages append,
                // e.g. 20 held plus 20 fetched gives 40.
                val nextItems = if (page == 1) pageData.items else it.studentListItems + pageData.items
                // Paging stops when a page comes back empty or the held count reaches total, e.g.
                // 40 items with total 40.
                it.copy(
                    studentListItems = nextItems,
                    studentListPage = page,
                    studentListFinished = pageData.items.isEmpty() || nextItems.size >= pageData.total,
                    studentListLoading = false,
                    studentListMessage = "",
                )
            }
        }
        .onFailure { error ->
            model._uiState.update {
                it.copy(
                    studentListLoading = false,
                    studentListMessage = error.message ?: "学员列表加载失败",
                )
            }
        }
}
