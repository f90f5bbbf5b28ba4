package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.elrozo.coach.data.field.FieldRepository
import cn.elrozo.coach.data.user.SchoolRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Every dependency is optional; features whose repository is null report a configuration error
 * instead of loading.
 */
class MainViewModel(
    private val catalogRepository: CatalogRepository? = null,
    private val appConfigRepository: AppConfigRepository? = null,
    private val demoDataRepository: DemoDataRepository? = null,
    private val simulationRepository: SimulationRepository? = null,
    private val fieldRepository: FieldRepository? = null,
    private val schoolRepository: SchoolRepository? = null,
    private val userCenterRepository: UserCenterRepository? = null,
    private val examConfigPrefs: ExamConfigPrefs? = null,
    private val examRepository: ExamRepository? = null,
    private val examModuleRepository: ExamModuleRepository? = null,
    private val examHistoryRepository: ExamHistoryRepository? = null,
    private val trainingRepository: TrainingRepository? = null,
    private val demoDeviceMessageRepository: DemoDeviceMessageRepository? = null,
) : ViewModel() {
    private val _uiState = MutableStateFlow(MainUiState())

    // Loads the province, city and school lists, preselecting the user's own
    // province and city when they are present in the lists.
    fun loadUserRegions() {
        val repository = fieldRepository
        val userRepository = schoolRepository
        // A load already in progress makes this call return without work; the error text is set
        // only when a repository is missing.
        if (repository == null || userRepository == null || _uiState.value.userRegionLoading) {
            if (repository == null || userRepository == null) {
                _uiState.update { it.copy(userRegionError = "缺少 COACH_API_V1_BASE_URL 配置") }
            }
            return
        }
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    userRegionLoading = true,
                    userRegionError = ""
                )
            }
            // Any exception from the three requests clears the loading flag and keeps the previous
            // option lists, showing the error message or a default text.
            runCatching {
                val initial = repository.loadInitialAddress(maxCityLevel = 3)
                val profile = _uiState.value.userProfile
                val profileProvinceId = profile?.provinceId.orEmpty()
                // Falls back to the first province when the profile has none or its id is not in
                // the list; an empty list gives a blank id.
                val selectedProvinceId = initial.provinces
                    .firstOrNull { it.id == profileProvinceId }
                    ?.id
                    ?: initial.provinces.firstOrNull()?.id.orEmpty()
                // initial.cities belongs to the first province, so the extra request is made only
                // when the profile's province is a different one; a blank id also reuses
                // initial.cities.
                val cities = if (selectedProvinceId.isBlank() || selectedProvinceId == initial.provinces.firstOrNull()?.id) {
                    initial.cities
                } else {
                    repository.loadCities(selectedProvinceId, maxCityLevel = 3)
                }
                val profileCityId = profile?.cityId.orEmpty()
                // Same fallback for the city: the profile's city if listed, else the first city,
                // else blank.
                val selectedCityId = cities
                    .firstOrNull { it.id == profileCityId }
                    ?.id
                    ?: cities.firstOrNull()?.id.orEmpty()
                // With no city to pick, no school request is made and the school list is empty.
                val schools = if (selectedCityId.isBlank()) {
                    emptyList()
                } else {
                    userRepository.loadSchools(selectedCityId)
                }
                Triple(initial.provinces, cities, schools)
            }.onSuccess { (provinces, cities, schools) ->
                _uiState.update {
                    it.copy(
                        userRegionLoading = false,
                        userProvinceOptions = provinces,
                        userCityOptions = cities,
                        userSchoolOptions = schools,
                        userRegionError = ""
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        userRegionLoading = false,
                        userRegionError = error.message ?: "地区列表加载失败"
                    )
                }
            }
        }
    }

}
