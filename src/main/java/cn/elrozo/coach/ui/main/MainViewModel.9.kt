package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.elrozo.coach.data.interaction.InteractionRepository
import cn.elrozo.coach.data.road.JudgeRule
import cn.elrozo.coach.data.road.RoadConfigRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(
    private val interactionRepository: InteractionRepository?,
    private val roadConfigRepository: RoadConfigRepository?,
) : ViewModel() {
    private val _uiState = MutableStateFlow(MainUiState())

    fun loadK3LessonShare(fieldId: String) {
        val repository = interactionRepository
        // A blank field id counts as no exam field chosen, the same as having no repository.
        if (repository == null || fieldId.isBlank()) {
            _uiState.update {
                it.copy(errorMessage = "请先选择科三考场")
            }
            return
        }
        // Ignore repeat taps while a poster load is already running, so the flag is not toggled
        // twice.
        if (_uiState.value.lessonShareLoading) return

        viewModelScope.launch {
            // Clear any earlier error when a new load starts, so a stale message does not outlive
            // a retry.
            _uiState.update {
                it.copy(
                    lessonShareLoading = true,
                    errorMessage = ""
                )
            }
            // With no profile loaded, the phone is sent as an empty string rather than skipping
            // the request.
            val phone = _uiState.value.userProfile?.phone.orEmpty()
            runCatching {
                repository.loadK3PosterImage(
                    fieldId = fieldId,
                    phone = phone
                )
            }.onSuccess { posterImage ->
                _uiState.update {
                    it.copy(
                        lessonShareLoading = false,
                        k3LessonShare = posterImage
                    )
                }
            }.onFailure { error ->
                val message = error.message ?: "科三互动海报加载失败"
                _uiState.update {
                    it.copy(
                        lessonShareLoading = false,
                        errorMessage = message
                    )
                }
            }
        }
    }

    fun saveJudgeRule(fieldId: String, rule: JudgeRule) {
        val judgeRepository = roadConfigRepository
        // Saving is silently skipped while the setup is loading, with no status shown.
        if (judgeRepository == null || fieldId.isBlank() || _uiState.value.setupLoading) return

        viewModelScope.launch {
            _uiState.update { it.copy(roadConfigSaving = true, statusText = "") }
            runCatching {
                // Form keys are sent exactly as spelled here. A rule value that does not parse as
                // a number is sent as 0.0; for example, "abc" becomes 0.0.
                val form = mapOf<String, Any?>(
                    "id" to rule.id,
                    "field_id" to fieldId,
                    "item_id" to rule.itemId,
                    "itme_name" to rule.itemName,
                    "type_id" to rule.typeId,
                    "val" to (rule.value.toDoubleOrNull() ?: 0.0),
                    "erro_msg" to rule.errorMessage
                )
                judgeRepository.saveLkyItem(form)
            }.onSuccess { result ->
                _uiState.update {
                    it.copy(
                        roadConfigSaving = false,
                        statusText = result.message
                    )
                }
                // Reload the setup after a successful save so the shown rules include the saved
                // one.
                loadJudgeSetup(fieldId)
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        roadConfigSaving = false,
                        statusText = error.message ?: "评判规则保存失败"
                    )
                }
            }
        }
    }

}
