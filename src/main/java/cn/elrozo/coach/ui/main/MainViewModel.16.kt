package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.elrozo.coach.data.notice.NoticeRepository
import cn.elrozo.coach.data.recruit.RecruitRepository
import cn.elrozo.coach.data.statistics.StatisticsRepository
import cn.elrozo.coach.data.student.StudentLoginRepository
import cn.elrozo.coach.data.student.StudentRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(
    private val apiClient: ApiClient?,
    private val noticeRepository: NoticeRepository?,
    private val incomeRepository: IncomeRepository?,
    private val studentRepository: StudentRepository?,
    private val famousCoachRepository: FamousCoachRepository?,
    private val famousCoachDetailRepository: FamousCoachDetailRepository?,
    private val approvalPassRepository: ApprovalPassRepository?,
    private val approvalFeeRepository: ApprovalFeeRepository?,
    private val approvalQuickRepository: ApprovalQuickRepository?,
    private val studentLoginRepository: StudentLoginRepository?,
    private val personRepository: PersonRepository?,
    private val bookExamRepository: BookExamRepository?,
    private val clerkRepository: ClerkRepository?,
    private val recruitRepository: RecruitRepository?,
    private val statisticsRepository: StatisticsRepository?,
    private val loginStorage: LoginStorage?
) : ViewModel() {

    /**
     * Both errors are set at construction so the screen can show a missing base URL before any
     * load is tried.
     */
    private val _uiState = MutableStateFlow(
        MainUiState(
            apiError = if (apiClient == null) "缺少 COACH_API_V1_BASE_URL 配置" else null,
            loginStudentLoginError = if (studentLoginRepository == null) "缺少 COACH_API_BASE_URL 配置" else null
        )
    )
    fun loadNoticeDetail(noticeId: String) {
        val repository = noticeRepository
        if (repository == null) {
            _uiState.update { it.copy(noticeDetailError = "缺少 COACH_API_V1_BASE_URL 配置") }
            return
        }
        // Blank ids and overlapping requests are ignored silently; only a missing repository
        // reports an error.
        if (noticeId.isBlank() || _uiState.value.noticeLoading) return
        _uiState.update {
            it.copy(
                noticeLoading = true,
                noticeDetail = null,
                noticeDetailError = ""
            )
        }
        viewModelScope.launch {
            try {
                val detail = withContext(Dispatchers.IO) {
                    repository.getNoticeDetail(noticeId)
                }
                _uiState.update {
                    it.copy(
                        noticeLoading = false,
                        noticeDetail = detail
                    )
                }
            } catch (throwable: Throwable) {
                val noLogin = throwable is ApiLoginRequiredException
                _uiState.update {
                    it.copy(
                        noticeLoading = false,
                        noticeDetail = null,
                        noticeDetailError = when {
                            // A login-required failure leaves no message here, so the screen shows
                            // nothing for it.
                            noLogin -> null
                            // Request errors carry a server message worth showing; any other
                            // failure gets the generic load-failed text.
                            throwable is ApiRequestException -> throwable.message
                            else -> ApiErrorMapper.loadFailedMessage
                        }
                    )
                }
            }
        }
    }

    fun loadSignupList(reset: Boolean = false) {
        val repository = studentRepository
        if (repository == null) {
            _uiState.update { it.copy(signupListError = "缺少 COACH_API_V1_BASE_URL 配置") }
            return
        }
        val current = _uiState.value
        // A call while loading is dropped, not queued; once the list is finished only a reset can
        // fetch again.
        if (current.signupListLoading || (!reset && current.signupListFinished)) return
        // Page 0 means nothing is loaded yet, so the first fetch asks for page 1; after page 3 it
        // asks for 4.
        val nextPage = if (reset || current.signupListPage == 0) 1 else current.signupListPage + 1
        _uiState.update {
            it.copy(
                signupListLoading = true,
                signupListError = "",
                signupListItems = if (reset) emptyList() else it.signupListItems,
                signupListPage = if (reset) 0 else it.signupListPage,
                signupListFinished = false
            )
        }
        viewModelScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    repository.listSignupStudents(page = nextPage)
                }
                _uiState.update {
                    // Non-reset results are appended to whatever the state holds when the response
                    // arrives, not to the snapshot read before launch.
                    val items = if (reset) response.items else it.signupListItems + response.items
                    it.copy(
                        signupListLoading = false,
                        signupListItems = items,
                        signupListPage = nextPage,
                        signupListFinished = response.items.isEmpty() || items.size >= response.total,
                        signupListError = null
                    )
                }
            } catch (throwable: Throwable) {
                val noLogin = throwable is ApiLoginRequiredException
                _uiState.update {
                    it.copy(
                        signupListLoading = false,
                        signupListError = when {
                            noLogin -> null
                            throwable is ApiRequestException -> throwable.message
                            else -> ApiErrorMapper.loadFailedMessage
                        }
                    )
                }
            }
        }
    }

    fun loadStudentDetail(memberId: String) {
        // The id is checked before the repository, so a blank id reports its own error even when
        // the repository is missing.
        if (memberId.isBlank()) {
            _uiState.update { it.copy(studentDetailError = "缺少学员编号") }
            return
        }
        val repository = studentLoginRepository
        if (repository == null) {
            _uiState.update { it.copy(studentDetailError = "缺少 COACH_API_BASE_URL 配置") }
            return
        }
        // The detail is cleared before the fetch so an old student is not shown under a new id.
        if (_uiState.value.studentDetailLoading) return
        _uiState.update {
            it.copy(
                studentDetailLoading = true,
                studentDetailError = "",
                studentDetail = null
            )
        }
        viewModelScope.launch {
            try {
                val detail = withContext(Dispatchers.IO) {
                    repository.getStudentDetail(memberId = memberId)
                }
                _uiState.update {
                    it.copy(
                        studentDetailLoading = false,
                        studentDetail = detail,
                        studentDetailError = null
                    )
                }
            } catch (throwable: Throwable) {
                val noLogin = throwable is ApiLoginRequiredException
                _uiState.update {
                    it.copy(
                        studentDetailLoading = false,
                        studentDetailError = when {
                            noLogin -> null
                            throwable is ApiRequestException -> throwable.message
                            else -> ApiErrorMapper.loadFailedMessage
                        }
                    )
                }
            }
        }
    }

    fun loadRecruit(latitude: Double, longitude: Double) {
        loadRecruitPage(page = 1, latitude = latitude, longitude = longitude, reset = true)
    }

    fun loadMoreRecruit() {
        val current = _uiState.value
        // Without coordinates from an earlier loadRecruit there is nothing to page, so loading
        // more does nothing.
        val latitude = current.recruitLatitude ?: return
        val longitude = current.recruitLongitude ?: return
        loadRecruitPage(page = current.recruitPage + 1, latitude = latitude, longitude = longitude, reset = false)
    }

    private fun loadRecruitPage(page: Int, latitude: Double, longitude: Double, reset: Boolean) {
        val repository = recruitRepository
        if (repository == null) {
            _uiState.update { it.copy(recruitError = "缺少 COACH_API_BASE_URL 配置") }
            return
        }
        val current = _uiState.value
        // A reset bypasses the finished flag, so a new location always restarts paging.
        if (current.recruitLoading || (!reset && current.recruitFinished)) return
        _uiState.update {
            it.copy(
                recruitLoading = true,
                recruitError = "",
                recruitSnapshot = if (reset) null else it.recruitSnapshot,
                recruitPage = if (reset) 0 else it.recruitPage,
                recruitFinished = false,
                recruitLatitude = latitude,
                recruitLongitude = longitude
            )
        }
        viewModelScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    repository.listRecruit(
                        page = page,
                        latitude = latitude,
                        longitude = longitude
                    )
                }
                _uiState.update {
                    // A reset merges onto nothing, so page 1 replaces any earlier snapshot rather
                    // than adding to it.
                    val merged = mergeRecruitResults(
                        base = if (reset) null else it.recruitSnapshot,
                        next = response
                    )
                    it.copy(
                        recruitLoading = false,
                        recruitError = null,
                        recruitSnapshot = merged,
                        recruitPage = page,
                        recruitFinished = response.training.isEmpty() && response.family.isEmpty(),
                        recruitLatitude = latitude,
                        recruitLongitude = longitude
                    )
                }
            } catch (throwable: Throwable) {
                val noLogin = throwable is ApiLoginRequiredException
                _uiState.update {
                    it.copy(
                        recruitLoading = false,
                        recruitError = when {
                            noLogin -> null
                            throwable is ApiRequestException -> throwable.message
                            else -> ApiErrorMapper.loadFailedMessage
                        }
                    )
                }
            }
        }
    }

    fun loadRecruitPhone(id: String) {
        // A missing repository or blank id returns without any error, unlike the other loaders.
        val repository = recruitRepository ?: return
        if (id.isBlank()) return
        if (_uiState.value.recruitPhoneLoading) return
        _uiState.update {
            it.copy(
                recruitPhoneLoading = true,
                recruitPhoneError = "",
                recruitPhone = ""
            )
        }
        viewModelScope.launch {
            try {
                val phone = withContext(Dispatchers.IO) {
                    repository.getRecruitPhone(id)
                }
                _uiState.update {
                    it.copy(
                        recruitPhoneLoading = false,
                        recruitPhone = phone,
                        recruitPhoneError = ""
                    )
                }
            } catch (throwable: Throwable) {
                _uiState.update {
                    it.copy(
                        recruitPhoneLoading = false,
                        recruitPhoneError = (throwable as? ApiRequestException)?.message ?: "获取联系方式失败，请稍后再试",
                        recruitPhone = ""
                    )
                }
            }
        }
    }

    /**
     * Resets both fields to empty so a shown phone or its error disappears, for example when its
     * dialog closes.
     */
    fun clearRecruitPhone() {
        _uiState.update {
            it.copy(
                recruitPhone = "",
                recruitPhoneError = ""
            )
        }
    }

    fun loadVisitorStatistics(reset: Boolean = false) {
        val repository = statisticsRepository
        if (repository == null) {
            _uiState.update { it.copy(visitorStatisticsError = "缺少 COACH_API_BASE_URL 配置") }
            return
        }
        val current = _uiState.value
        if (current.visitorStatisticsLoading || (!reset && current.visitorStatisticsFinished)) return
        // Unlike the signup list, page 0 is not special-cased, so the first non-reset call asks
        // for page 1 as well.
        val nextPage = if (reset) 1 else current.visitorStatisticsPage + 1
        _uiState.update {
            it.copy(
                visitorStatisticsLoading = true,
                visitorStatisticsError = "",
                visitorStatisticsPage = if (reset) 0 else it.visitorStatisticsPage,
                visitorStatisticsFinished = false
            )
        }
        viewModelScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    repository.listVisitorStatistics(page = nextPage)
                }
                _uiState.update {
                    val items = if (reset) response.items else it.visitorStatistics + response.items
                    it.copy(
                        visitorStatisticsLoading = false,
                        visitorStatistics = items,
                        visitorStatisticsPage = nextPage,
                        visitorStatisticsFinished = response.items.isEmpty() || items.size >= response.total,
                        visitorStatisticsError = null
                    )
                }
            } catch (throwable: Throwable) {
                val noLogin = throwable is ApiLoginRequiredException
                _uiState.update {
                    it.copy(
                        visitorStatisticsLoading = false,
                        visitorStatisticsError = when {
                            noLogin -> null
                            throwable is ApiRequestException -> throwable.message
                            else -> ApiErrorMapper.loadFailedMessage
                        }
                    )
                }
            }
        }
    }

}
