package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.elrozo.coach.data.home.HomeRepository
import cn.elrozo.coach.data.notice.NoticeRepository
import cn.elrozo.coach.data.poster.PosterRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the main screen state as one StateFlow; each loader updates only its own fields with copy,
 * so loaders do not overwrite each other's results.
 */
class MainViewModel : ViewModel() {
    private val homeRepository: HomeRepository? = null
    private val noticeRepository: NoticeRepository? = null
    private val posterRepository: PosterRepository? = null

    private val _uiState = MutableStateFlow(MainUiState(navPage = readInitialNavPage()))
    val uiState: StateFlow<MainUiState> = _uiState

    fun loadPosterMaterials(date: String) {
        val repository = posterRepository
        if (repository == null) {
            _uiState.update {
                it.copy(
                    posterMaterialError = "缺少海报 API 配置",
                )
            }
            return
        }
        // 已在加载中时不重复请求
        if (_uiState.value.posterMaterialLoading) {
            return
        }
        viewModelScope.launch {
            _uiState.update {
                // Old materials, text pool entries and log are cleared before the request, so a
                // stale list is never shown while loading or after a failure.
                it.copy(
                    posterMaterialLoading = true,
                    posterTextPoolEntries = emptyList(),
                    posterRecruitConfigLog = "",
                    posterMaterials = emptyList(),
                    posterMaterialError = "",
                )
            }
            runCatching { repository.loadPublishedMaterials() }
                .onSuccess { materials ->
                    _uiState.update {
                        it.copy(
                            posterMaterials = materials,
                            posterMaterialLoading = false,
                            posterMaterialError = if (materials.isEmpty()) "暂无招生海报素材" else "",
                            posterTextPoolEntries = emptyList(),
                            posterRecruitConfigLog = "",
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        // Only loading and error change here; the lists were already emptied when
                        // the request began.
                        it.copy(
                            posterMaterialLoading = false,
                            posterMaterialError = error.message ?: "招生海报加载失败",
                        )
                    }
                }
        }
    }

    fun loadHome() {
        val repository = homeRepository
        if (repository == null) {
            _uiState.update {
                it.copy(
                    homeError = "缺少 COACH_API_BASE_URL 配置",
                )
            }
            return
        }
        // A load already in progress is not repeated; the flag is cleared on both success and
        // failure.
        if (_uiState.value.homeLoading) return
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    homeLoading = true,
                    homeError = "",
                )
            }
            runCatching { repository.loadHome() }
                .onSuccess { snapshot ->
                    _uiState.update {
                        it.copy(
                            homeSnapshot = snapshot,
                            homeLoading = false,
                            homeError = "",
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        // A failure keeps the previous homeSnapshot, since the start of loading
                        // never clears it, so earlier home data stays on screen next to the error.
                        it.copy(
                            homeLoading = false,
                            homeError = error.message ?: "首页数据加载失败",
                        )
                    }
                }
        }
    }

    fun loadHomeNoticePopup() {
        // Without a notice repository the popup is skipped silently, unlike home and posters,
        // which report a missing configuration.
        val nr = noticeRepository ?: return
        viewModelScope.launch {
            val result = runCatching { withContext(Dispatchers.IO) { nr.loadHomePopupList() } }
            result
                .onSuccess { entries ->
                    _uiState.update {
                        it.copy(
                            homeNoticePopupEntries = entries,
                            homeNoticePopupLoading = false,
                            homeNoticePopupError = "",
                            homeNoticePopupNoticeIndex = 0,
                            homeNoticePopupSlotIndex = 0,
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            homeNoticePopupLoading = false,
                            homeNoticePopupError = error.message ?: "公告加载失败",
                            homeNoticePopupEntries = emptyList(),
                            homeNoticePopupNoticeIndex = 0,
                            homeNoticePopupSlotIndex = 0,
                        )
                    }
                }
        }
    }

}
