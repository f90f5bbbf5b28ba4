package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.elrozo.coach.data.setup.SetupRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * setupRepository may be null; each action then does nothing, and loadLightingSetup posts
 * "请先选择科三考场" instead.
 */
class MainViewModel(
    private val setupRepository: SetupRepository? = null,
) : ViewModel() {
    private val _uiState = MutableStateFlow(MainUiState())

    fun deleteStartVoice(fieldId: String, itemId: String) {
        val repo = setupRepository ?: return
        // setupLoading is one flag shared by all setup actions, so while any request runs, later
        // calls are dropped rather than queued.
        if (itemId.isBlank() || _uiState.value.setupLoading) return
        viewModelScope.launch {
            _uiState.update {
                it.copy(setupLoading = true, setupMessage = "")
            }
            // runCatching also catches CancellationException, so a cancelled scope still lands in
            // onFailure and clears setupLoading.
            runCatching { repo.deleteStartVoice(mapOf("id" to itemId)) }
                .onSuccess { result ->
                    _uiState.update {
                        it.copy(
                            setupLoading = false,
                            setupMessage = result.message,
                        )
                    }
                    // The list is reloaded only after a successful delete. The reload runs after
                    // setupLoading is cleared, so the busy check doesn't drop it.
                    loadStartVoices(fieldId)
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            setupLoading = false,
                            setupMessage = error.message ?: "起步语音删除失败",
                        )
                    }
                }
        }
    }

    fun loadLightingSetup(fieldId: String) {
        val repo = setupRepository
        if (repo == null || fieldId.isBlank()) {
            _uiState.update { it.copy(setupMessage = "请先选择科三考场") }
            return
        }
        // The blank-field message is posted even while loading, but the busy check returns
        // silently.
        if (_uiState.value.setupLoading) return
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    setupLoading = true,
                    setupMessage = "",
                )
            }
            runCatching { repo.loadLightingSetup(fieldId) }
                .onSuccess { snapshot ->
                    _uiState.update {
                        // setupMessage is left as cleared, so a successful load shows no message.
                        it.copy(
                            setupLoading = false,
                            lightingSetup = snapshot,
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            setupLoading = false,
                            setupMessage = error.message ?: "灯光指令加载失败",
                        )
                    }
                }
        }
    }

}
