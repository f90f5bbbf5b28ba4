package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.elrozo.coach.data.field.AddressItem
import cn.elrozo.coach.data.field.FieldRepository
import cn.elrozo.coach.data.field.RoadAddressSelection
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(
    private val fieldRepository: FieldRepository? = null,
) : ViewModel() {
    private val _uiState = MutableStateFlow(MainUiState())

    fun initRandomLightRegion(selection: RoadAddressSelection) {
        val repository = fieldRepository
        if (repository == null) {
            _uiState.update { it.copy(randomLightRegionError = "缺少考场 API 配置") }
            return
        }
        // Guards against overlapping region loads; the flag is set inside the launched coroutine,
        // so two calls in the same frame can still both pass this check.
        if (_uiState.value.randomLightRegionLoading) {
            return
        }
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    randomLightRegionLoading = true,
                    randomLightRegionError = "",
                )
            }
            // A failure at any step (address, cities or fields load) lands in onFailure; the state
            // keeps its previous lists and only the loading flag and error change.
            val region = runCatching {
                val snapshot = repository.loadInitialAddress(attempts = 3)
                val defaultProvince = snapshot.provinces.firstOrNull()
                // An unknown or missing provinceId falls back to the first province; with no
                // provinces, province is null and the snapshot's cities are used.
                val province = snapshot.provinces.firstOrNull { it.id == selection.provinceId } ?: defaultProvince
                // The initial snapshot already carries the cities of the default province.
                val cities = if (province == null || province.id == defaultProvince?.id) {
                    snapshot.cities
                } else {
                    repository.loadCities(province.id, attempts = 3)
                }
                // Falls back to the first city when the selected one is absent; an empty city list
                // yields no city and no fields.
                val city = cities.firstOrNull { it.id == selection.cityId } ?: cities.firstOrNull()
                val fields = if (city == null) {
                    emptyList()
                } else {
                    repository.loadFields(city.id, attempts = 3)
                }
                // No fallback here: a field id that is not in the list leaves field null, so no
                // random lights are loaded.
                val field = fields.firstOrNull { it.id == selection.fieldId }
                RandomLightRegionSnapshot(cities, city, fields, field)
            }
            region.onSuccess { snapshot ->
                _uiState.update {
                    it.copy(
                        randomLightEntries = emptyList(),
                        randomLightAccessFieldId = "",
                        randomLightRegionLoading = false,
                        randomLightCities = snapshot.cities,
                        randomLightFields = snapshot.fields,
                        randomLightCity = snapshot.city,
                        randomLightField = snapshot.field,
                        randomLightRegionError = "",
                    )
                }
                // Blank field ids are skipped so no request is made for an empty id.
                snapshot.field?.id?.takeIf { it.isNotBlank() }?.let { fieldId -> loadRandomLights(fieldId) }
            }
            region.onFailure { error ->
                val message = error.message ?: "城市考场加载失败"
                _uiState.update {
                    it.copy(
                        randomLightRegionLoading = false,
                        randomLightRegionError = message,
                    )
                }
            }
        }
    }

    fun selectRandomLightCity(city: AddressItem) {
        val repository = fieldRepository
        // Ignored while a region load is running so its result cannot overwrite this city's
        // fields.
        if (repository == null || city.id.isBlank() || _uiState.value.randomLightRegionLoading) {
            return
        }
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    randomLightEntries = emptyList(),
                    randomLightAccessFieldId = "",
                    randomLightRegionLoading = true,
                    randomLightFields = emptyList(),
                    randomLightCity = city,
                    randomLightField = null,
                    randomLightRegionError = "",
                )
            }
            val fields = runCatching { repository.loadFields(city.id, attempts = 3) }
            // On failure the city stays selected with an empty field list and the error set.
            if (fields.isFailure) {
                val message = fields.exceptionOrNull()?.message ?: "考场列表加载失败"
                _uiState.update { it.copy(randomLightRegionLoading = false, randomLightRegionError = message) }
                return@launch
            }
            _uiState.update {
                it.copy(
                    randomLightRegionLoading = false,
                    randomLightFields = fields.getOrThrow(),
                )
            }
        }
    }

    fun selectRandomLightField(field: AddressItem) {
        // Blank ids are ignored, leaving the current selection and entries untouched.
        if (field.id.isBlank()) return
        _uiState.update {
            it.copy(
                randomLightEntries = emptyList(),
                randomLightAccessFieldId = "",
                randomLightField = field,
                randomLightRegionError = "",
            )
        }
        loadRandomLights(field.id)
    }

}
