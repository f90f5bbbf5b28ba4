package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.field.FieldManagerRepository
import kotlinx.coroutines.flow.update

/**
 * Any failure from loadMine is dropped, so fieldManagerMine keeps its previous value.
 */
internal suspend fun MainViewModel.loadFieldManagerMine(repository: FieldManagerRepository) {
    runCatching { repository.loadMine() }
        .onSuccess { enabled ->
            _uiState.update { it.copy(fieldManagerMine = enabled) }
        }
}
