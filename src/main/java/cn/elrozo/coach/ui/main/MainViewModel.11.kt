package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.elrozo.coach.data.field.AddressItem
import cn.elrozo.coach.data.user.SchoolItem
import cn.elrozo.coach.data.user.SchoolRepository
import cn.elrozo.coach.data.user.UserCenterRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel : ViewModel() {
    private var userCenterRepository: UserCenterRepository? = null
    private var schoolRepository: SchoolRepository? = null

    // ========== 用户信息 ==========
    val uiState = MutableStateFlow(
        MainUiState(
            userName = SessionPrefs.getRealName().ifEmpty { SessionPrefs.getUserName() }.ifEmpty { "未登录" },
            schoolName = SessionPrefs.getSchoolName().ifEmpty { "暂无驾校信息" },
            schedule = ScheduleUiFactory.placeholder(),
            exam = defaultExamUiState(),
        ),
    )
    private val _uiState = uiState

    fun loadUserRegionSchools(cityId: String) {
        val repository = schoolRepository
        // The loading flag is read before the coroutine sets it, so two calls made in quick
        // succession can both pass this guard and both load; a null repository makes the call a
        // no-op.
        if (repository == null || _uiState.value.userRegionLoading) return
        viewModelScope.launch {
            // The previous list and message are cleared first, so a failed load never leaves the
            // schools of an earlier city on screen.
            _uiState.update {
                it.copy(
                    userRegionLoading = true,
                    userRegionSchools = emptyList(),
                    userRegionMessage = "",
                )
            }
            runCatching {
                repository.loadSchools(cityId)
            }.onSuccess { schools ->
                _uiState.update { it.copy(userRegionLoading = false, userRegionSchools = schools) }
            }.onFailure { e ->
                _uiState.update {
                    // A failure with no message falls back to a fixed text, so the user always
                    // sees some reason.
                    it.copy(userRegionLoading = false, userRegionMessage = e.message ?: "驾校列表加载失败")
                }
            }
        }
    }

    fun saveUserRegion(province: AddressItem, city: AddressItem, school: SchoolItem?) {
        val repository = userCenterRepository
        // As with loading, the saving flag is set only inside the coroutine, so this guard is not
        // atomic.
        if (repository == null || _uiState.value.userProfileSaving) return
        viewModelScope.launch {
            _uiState.update { it.copy(userProfileSaving = true, userProfileMessage = "") }
            runCatching {
                // A missing school is sent as an empty school_id rather than being left out of the
                // map.
                val result = repository.editUserInfo(
                    mapOf(
                        "province_id" to province.id,
                        "city_id" to city.id,
                        "school_id" to (school?.id ?: ""),
                    ),
                )
                // Only status 1 or 200 counts as a successful save
                check(result.status == 1 || result.status == 200) { result.message }
                // Any other status throws inside runCatching and reaches onFailure, carrying the
                // server message.
                result
            }.onSuccess {
                // If userProfile is null, it stays null and only the flags and message change.
                // Blank parts are dropped from the region name, e.g. "Hebei-Shijiazhuang" when no
                // school is chosen.
                _uiState.update { state ->
                    state.copy(
                        userProfile = state.userProfile?.copy(
                            provinceId = province.id,
                            cityId = city.id,
                            schoolId = school?.id ?: "",
                            schoolName = school?.name ?: "",
                            regionName = listOf(province.title, city.title, school?.name ?: "")
                                .filter { it.isNotBlank() }
                                .joinToString("-"),
                        ),
                        userProfileSaving = false,
                        userProfileMessage = "修改成功！",
                    )
                }
            }.onFailure { e ->
                _uiState.update {
                    it.copy(userProfileSaving = false, userProfileMessage = e.message ?: "地区保存失败")
                }
            }
        }
    }

    private fun defaultExamUiState(): ExamUiState = ExamUiState(
        examTypes = listOf(DEFAULT_EXAM_TYPE),
    )
}
