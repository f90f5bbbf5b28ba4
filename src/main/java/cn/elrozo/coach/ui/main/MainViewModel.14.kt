package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.elrozo.coach.data.book.BookRepository
import cn.elrozo.coach.data.cash.CashRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(
    private val bookRepository: BookRepository? = null,
    private val cashRepository: CashRepository? = null
) : ViewModel() {

    private val _uiState = MutableStateFlow(MainUiState())

    fun updateBookingStatus(id: String, status: Int) {
        // With no booking repository the call does nothing and leaves the state unchanged.
        val repo = bookRepository ?: return
        val snap = _uiState.value
        // Only one status change runs at a time; without a selected coach and day there is nothing
        // to reload afterwards, so the call is skipped.
        if (snap.bookingActionLoading || snap.bookingCoachId.isBlank() || snap.bookingDay.isBlank()) return
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    bookingActionLoading = true,
                    bookingActionMessage = ""
                )
            }
            runCatching {
                val result = repo.updateBookStatus(id, status)
                // Both 1 and 200 count as success; any other status becomes a failure carrying the
                // server message.
                if (result.status != 1 && result.status != 200) {
                    throw IllegalStateException(result.message)
                }
                // The class list is reloaded with the coach and day captured before launch, so a
                // selection made while the request runs does not change which snapshot is fetched.
                result to repo.loadCoachClass(snap.bookingCoachId, snap.bookingDay)
            }.onSuccess { (result, snapshot) ->
                _uiState.update {
                    it.copy(
                        bookingActionLoading = false,
                        bookingActionMessage = result.message.ifBlank { "约课状态已更新" },
                        bookingSnapshot = snapshot
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        bookingActionLoading = false,
                        bookingActionMessage = error.message ?: "约课状态更新失败"
                    )
                }
            }
        }
    }

    fun loadCashOut() {
        val repo = cashRepository
        // A missing cash repository is reported as an error instead of being silently ignored,
        // unlike the booking path.
        if (repo == null) {
            _uiState.update {
                it.copy(
                    cashInfoError = "缺少 COACH_API_V1_BASE_URL 配置"
                )
            }
            return
        }
        // A second load while one is in flight is dropped.
        if (_uiState.value.cashLoading) return
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    cashLoading = true,
                    cashInfoError = ""
                )
            }
            runCatching { repo.loadCashOut() }
                .onSuccess { snapshot ->
                    _uiState.update {
                        it.copy(
                            cashLoading = false,
                            cashInfoError = "",
                            cashSnapshot = snapshot
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        // The previous cash snapshot is kept on failure; only the error text
                        // changes.
                        it.copy(
                            cashLoading = false,
                            cashInfoError = error.message ?: "提现信息加载失败"
                        )
                    }
                }
        }
    }

}
