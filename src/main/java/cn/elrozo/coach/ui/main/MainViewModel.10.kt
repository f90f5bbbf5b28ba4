package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.elrozo.coach.data.field.FieldRepository
import cn.elrozo.coach.data.road.RoadConfigRepository
import cn.elrozo.coach.data.user.SchoolRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Repositories are nullable; each action returns silently when the one it needs is absent.
 */
class MainViewModel(
    private val fieldRepository: FieldRepository? = null,
    private val roadConfigRepository: RoadConfigRepository? = null,
    private val schoolRepository: SchoolRepository? = null,
) : ViewModel() {
    private val _uiState = MutableStateFlow(MainUiState())

    fun deleteJudgeRule(fieldId: String, ruleId: String) {
        val repository = roadConfigRepository ?: return
        // The setupLoading check drops a second delete while one is in flight, but the check and
        // the flag's set happen apart, so two calls in the same frame can both pass.
        if (ruleId.isBlank() || _uiState.value.setupLoading) return
        viewModelScope.launch {
            _uiState.update { it.copy(setupLoading = true, setupMessage = "") }
            runCatching {
                repository.deleteLkyItem(mapOf("id" to ruleId))
            }.onSuccess { result ->
                _uiState.update {
                    it.copy(
                        setupLoading = false,
                        setupMessage = result.message,
                    )
                }
                // Reloads only after a successful delete so the shown rules match the server; a
                // failure keeps the current list and only sets the message.
                loadJudgeSetup(fieldId)
            }.onFailure { exception ->
                _uiState.update {
                    it.copy(
                        setupLoading = false,
                        setupMessage = exception.message ?: "评判规则删除失败",
                    )
                }
            }
        }
    }

    fun loadUserRegionCities(provinceId: String) {
        val repository = fieldRepository ?: return
        val schoolRepo = schoolRepository ?: return
        // The same flag guard drops overlapping city loads rather than queueing them.
        if (_uiState.value.userRegionLoading) return
        viewModelScope.launch {
            // Clears the old cities and schools first, so the UI never pairs a new province with
            // stale lists.
            _uiState.update {
                it.copy(
                    userRegionLoading = true,
                    userRegionError = "",
                    userRegionCities = emptyList(),
                    userRegionSchools = emptyList(),
                )
            }
            runCatching {
                // A failure in either call fails the whole pair; cities already loaded are then
                // discarded.
                val cities = repository.loadCities(provinceId, 3)
                // Schools are loaded for the first city only
                val schools = cities.firstOrNull()?.id
                    ?.let { schoolRepo.loadSchools(it) }
                    ?: emptyList()
                cities to schools
            }.onSuccess { (cities, schools) ->
                _uiState.update {
                    it.copy(
                        userRegionLoading = false,
                        userRegionCities = cities,
                        userRegionSchools = schools,
                    )
                }
            }.onFailure { exception ->
                _uiState.update {
                    it.copy(
                        userRegionLoading = false,
                        userRegionError = exception.message ?: "城市列表加载失败",
                    )
                }
            }
        }
    }
}
