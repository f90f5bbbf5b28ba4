package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.elrozo.coach.data.book.BookRepository
import cn.elrozo.coach.data.student.StudentRepository
import cn.elrozo.coach.data.user.UserCenterRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Both repositories for booking and the user-center repository are nullable; each action checks
 * for null before doing any work.
 */
class MainViewModel(
    private val bookRepository: BookRepository?,
    private val studentRepository: StudentRepository?,
    private val userCenterRepository: UserCenterRepository?,
) : ViewModel() {

    private val _uiState = MutableStateFlow(MainUiState())

    fun loadBooking(day: String) {
        val books = bookRepository
        val students = studentRepository
        // With either repository missing, only the error text is set; loading flags and booking
        // data stay as they were.
        if (books == null || students == null) {
            _uiState.update { it.copy(bookingError = "缺少 COACH_API_V1_BASE_URL 配置") }
            return
        }
        // A second load is ignored while one is running, so the requested day of that call is
        // dropped.
        if (_uiState.value.bookingLoading) return
        viewModelScope.launch {
            _uiState.update { it.copy(bookingLoading = true, bookingError = "", bookingDay = day) }
            runCatching {
                // Without a known coach id, take it from the first page of the student list.
                val coachId = _uiState.value.bookingCoachId.ifBlank {
                    students.loadStudents("1", 1, 1).coachId
                }
                // An empty coach id from both the cached state and the student list ends the load
                // as a failure.
                check(coachId.isNotBlank()) { "无法识别当前教练账号" }
                coachId to books.loadCoachClass(coachId, day)
            }.onSuccess { (coachId, data) ->
                _uiState.update { it.copy(bookingLoading = false, bookingCoachId = coachId, bookingData = data, bookingError = "") }
            }.onFailure { throwable ->
                _uiState.update {
                    it.copy(bookingLoading = false, bookingError = throwable.message ?: "预约列表加载失败")
                }
            }
        }
    }

    fun bindBookingStudent(phone: String) {
        val users = userCenterRepository ?: return
        // Mainland mobile format: eleven digits starting with 1 and then 3–9, after trimming
        // spaces.
        if (!Regex("^1[3-9]\\d{9}$").matches(phone.trim())) {
            _uiState.update { it.copy(bookingError = "请输入正确的手机号码") }
            return
        }
        if (_uiState.value.bookingActionLoading) return
        viewModelScope.launch {
            _uiState.update { it.copy(bookingActionLoading = true, bookingError = "") }
            runCatching {
                val result = users.bindUserPhone(phone.trim())
                // Status 1 and 200 both count as success; any other status turns the server
                // message into the error.
                check(result.status == 1 || result.status == 200) { result.message }
                result
            }.onSuccess { result ->
                _uiState.update {
                    it.copy(
                        bookingActionLoading = false,
                        bookingError = result.message.ifBlank { "添加成功" },
                    )
                }
            }.onFailure { throwable ->
                _uiState.update { it.copy(bookingActionLoading = false, bookingError = throwable.message ?: "添加学员失败") }
            }
        }
    }
}
