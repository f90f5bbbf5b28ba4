package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.elrozo.coach.data.road.RoadConfigRepository
import cn.elrozo.coach.data.teach.TeachRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Both repositories are nullable; a null one makes its load report a configuration error instead
 * of throwing.
 */
class MainViewModel(
    private val teachRepository: TeachRepository? = null,
    private val roadConfigRepository: RoadConfigRepository? = null,
) : ViewModel() {

    private val _uiState = MutableStateFlow(MainUiState())

    private var teachJob: Job? = null

    fun loadTeach() {
        val repo = teachRepository ?: run {
            _uiState.update { it.copy(teachError = "缺少 COACH_API_BASE_URL 配置") }
            return
        }
        // Only the latest load may write state; cancelling the previous job keeps an older, slower
        // response from overwriting a newer snapshot.
        teachJob?.cancel()
        teachJob = viewModelScope.launch {
            _uiState.update { it.copy(teachLoading = true, teachError = "") }
            try {
                val snap = repo.loadTeach()
                _uiState.update {
                    it.copy(
                        teachSnapshot = snap,
                        teachLoading = false,
                        teachError = "",
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation must reach the coroutine machinery instead of being shown as an error.
                throw e
            } catch (e: Throwable) {
                _uiState.update { it.copy(teachLoading = false, teachError = e.message ?: "教学数据加载失败") }
            }
        }
    }

    fun loadRoadProjects(km: Int) {
        val repo = roadConfigRepository ?: run {
            _uiState.update { it.copy(roadProjectError = "缺少路考项目 API 配置") }
            return
        }
        // The guard reads the flag before the launched coroutine sets it, so two calls in the same
        // frame can both pass and start parallel loads.
        if (_uiState.value.roadProjectsLoading) return
        viewModelScope.launch {
            // The list is cleared up front so stale projects from another km are never shown
            // during the load.
            _uiState.update { it.copy(roadProjectsLoading = true, roadProjects = emptyList(), roadProjectError = "") }
            // runCatching also catches CancellationException, so a cancelled load lands in
            // onFailure and is shown as an error, unlike loadTeach.
            runCatching { repo.loadProjectList(km) }
                .onSuccess { result ->
                    _uiState.update {
                        it.copy(
                            roadProjectsLoading = false,
                            roadProjects = result,
                        )
                    }
                }
                .onFailure { e ->
                    _uiState.update {
                        it.copy(
                            roadProjectsLoading = false,
                            roadProjectError = e.message ?: "路考项目加载失败",
                        )
                    }
                }
        }
    }
}
