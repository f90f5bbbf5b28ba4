package cn.elrozo.coach.ui.main

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.elrozo.coach.data.income.IncomeRepository
import cn.elrozo.coach.data.integral.IntegralRepository
import cn.elrozo.coach.data.message.MessageRepository
import cn.elrozo.coach.data.notice.NoticeRepository
import cn.elrozo.coach.data.student.StudentRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Loaders that fetch income, integral, messages, student list and notices
// and write their results into the UI state.
class MainViewModel(
    application: Application,
) : ViewModel() {

    /**
     * A null repository makes its loader return early. Some loaders also set an error naming the
     * missing base URL setting; loadMoreIncome and the integral sub-loads return silently.
     */
    private val studentRepository: StudentRepository?
    private val incomeRepository: IncomeRepository?
    private val integralRepository: IntegralRepository?
    private val messageRepository: MessageRepository?
    private val noticeRepository: NoticeRepository?
    private val _uiState = MutableStateFlow(MainUiState())

    fun loadMoreIncome() {
        val repository = incomeRepository ?: return
        // Loading more needs a first page already in the snapshot; with none, the call does
        // nothing.
        val snapshot = _uiState.value.incomeSnapshot ?: return
        // Blocks overlapping requests and requests after the last page.
        if (_uiState.value.incomeLoading || _uiState.value.incomeFinished) return
        // The page number is computed before launching. incomePage only advances on success, so a
        // failed call retries the same page next time.
        val nextPage = _uiState.value.incomePage + 1
        _uiState.update {
            it.copy(
                incomeLoading = true,
                incomeError = "",
            )
        }
        viewModelScope.launch {
            runCatching { repository.loadIncome(nextPage) }
                .onSuccess { loadedPage ->
                    _uiState.update {
                        // The list is finished on an empty page, a short page, or the last page.
                        // With pageSize 20, a page of 13 items ends loading even if totalPages is
                        // larger.
                        it.copy(
                            incomePage = nextPage,
                            incomeFinished = loadedPage.incomes.isEmpty() ||
                                loadedPage.incomes.size < snapshot.pageSize ||
                                loadedPage.currentPage >= loadedPage.totalPages,
                            incomeSnapshot = if (loadedPage.incomes.isEmpty()) {
                                // An empty page keeps the existing snapshot unchanged, including
                                // its totals.
                                it.incomeSnapshot
                            } else {
                                // Appends the new incomes to those already shown. The summary
                                // fields are overwritten with the values from the latest page.
                                it.incomeSnapshot?.copy(
                                    todayIncome = loadedPage.todayIncome,
                                    yesterdayIncome = loadedPage.yesterdayIncome,
                                    yesterdayEnergy = loadedPage.yesterdayEnergy,
                                    incomes = it.incomeSnapshot.incomes + loadedPage.incomes,
                                    currentPage = loadedPage.currentPage,
                                    totalPages = loadedPage.totalPages,
                                    totalCount = loadedPage.totalCount,
                                )
                            },
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            incomeError = error.message ?: "加载更多失败",
                        )
                    }
                }
            // Runs after both success and failure, so incomeLoading is always cleared once the
            // request settles.
            _uiState.update { it.copy(incomeLoading = false) }
        }
    }

    fun loadIntegral() {
        val repository = integralRepository
        if (repository == null) {
            _uiState.update {
                it.copy(
                    integralError = "缺少 COACH_API_BASE_URL 配置",
                )
            }
            return
        }
        // Only one integral request runs at a time; later calls are dropped while one is in
        // flight.
        if (_uiState.value.integralLoading) return
        _uiState.update {
            it.copy(
                integralLoading = true,
                integralError = "",
            )
        }
        viewModelScope.launch {
            loadIntegralData(repository)
        }
    }

    fun loadIntegralRanking() {
        val repository = integralRepository ?: return
        // With no integral snapshot yet, this falls back to a full integral load and skips the
        // ranking request.
        val currentSnapshot = _uiState.value.integralSnapshot ?: run {
            loadIntegral()
            return
        }
        if (_uiState.value.integralLoading) return
        _uiState.update {
            it.copy(
                integralLoading = true,
                integralError = "",
            )
        }
        viewModelScope.launch {
            loadIntegralRankingData(repository, currentSnapshot)
        }
    }

    fun loadIntegralRecords(reset: Boolean = false) {
        val repository = integralRepository ?: return
        // Same fallback as the ranking: the records need an existing snapshot to merge into.
        val currentSnapshot = _uiState.value.integralSnapshot ?: run {
            loadIntegral()
            return
        }
        if (_uiState.value.integralLoading) return
        // Unless reset, a finished record list is not requested again. A reset ignores the
        // finished flag and restarts.
        if (!reset && _uiState.value.integralRecordsFinished) return
        // Page 0 means nothing has loaded yet, so the first request is page 1.
        val nextPage = if (reset || _uiState.value.integralRecordPage == 0) 1 else _uiState.value.integralRecordPage + 1
        _uiState.update {
            it.copy(
                integralLoading = true,
                integralRecordsFinished = false,
                integralError = "",
            )
        }
        viewModelScope.launch {
            loadIntegralRecordsPage(repository, nextPage, currentSnapshot)
        }
    }

    fun loadMessages() {
        val repository = messageRepository ?: run {
            _uiState.update {
                it.copy(
                    messageError = "缺少 COACH_API_BASE_URL 配置",
                )
            }
            return
        }
        if (_uiState.value.messageLoading) return
        // Unlike the other loaders, messageLoading is set inside the coroutine rather than before
        // launch.
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    messageLoading = true,
                    messageError = "",
                )
            }
            val result = runCatching { repository.loadMessages() }
            _uiState.update {
                // On success the whole message snapshot is replaced rather than appended to.
                if (result.isSuccess) {
                    it.copy(
                        messageLoading = false,
                        messageSnapshot = result.getOrNull(),
                        messageError = "",
                    )
                } else {
                    it.copy(
                        messageLoading = false,
                        messageError = result.exceptionOrNull()?.message ?: "消息列表加载失败",
                    )
                }
            }
        }
    }

    fun loadStudentList(reset: Boolean = false) {
        val repository = studentRepository ?: run {
            _uiState.update { it.copy(studentListError = "缺少 COACH_API_V1_BASE_URL 配置") }
            return
        }
        val current = _uiState.value
        if (current.studentListLoading || (!reset && current.studentListFinished)) return
        // Same numbering as the records: page 0 or a reset starts at page 1, otherwise the next
        // page.
        val nextPage = if (reset || current.studentListPage == 0) 1 else current.studentListPage + 1
        // On reset, the items and page are cleared before the fetch so stale rows do not mix with
        // page 1.
        _uiState.update { state ->
            state.copy(
                studentListLoading = true,
                studentListError = "",
                studentListItems = if (reset) emptyList() else state.studentListItems,
                studentListPage = if (reset) 0 else state.studentListPage,
                studentListFinished = false,
            )
        }
        viewModelScope.launch {
            loadStudentListPage(repository, nextPage, this@MainViewModel)
        }
    }

    fun loadNoticeList() {
        val repository = noticeRepository
        if (repository == null) {
            _uiState.update {
                it.copy(
                    noticeError = "缺少 COACH_API_V1_BASE_URL 配置",
                )
            }
            return
        }
        if (_uiState.value.noticeLoading) return
        _uiState.update {
            it.copy(
                noticeLoading = true,
                noticeError = "",
            )
        }
        viewModelScope.launch {
            loadNoticeListData(repository, this@MainViewModel)
        }
    }
}
