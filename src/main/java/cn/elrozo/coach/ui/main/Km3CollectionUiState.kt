/*
 * Immutable snapshot of the collection screen, built by copying. loading starts true and saveState
 * starts SAVED. It holds the root, active and grouped envelopes alongside the summaries, plus a
 * user message, a marker-command flag, the new collection id, an export request, corrupt draft
 * file names and freeze issues.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.Km3CollectionEnvelope
import cn.elrozo.coach.data.road.Km3CollectionSummary

data class Km3CollectionUiState(
    val summaries: List<Km3CollectionSummary> = emptyList(),
    val root: Km3CollectionEnvelope? = null,
    val active: Km3CollectionEnvelope? = null,
    val group: List<Km3CollectionEnvelope> = emptyList(),
    val loading: Boolean = true,
    val message: String = "",
    val saveState: Km3SaveState = Km3SaveState.SAVED,
    val markerCommandRunning: Boolean = false,
    val createdCollectionId: String? = null,
    val corruptDraftFiles: List<String> = emptyList(),
    val exportRequest: Km3ExportRequest? = null,
    val freezeIssues: List<String> = emptyList(),
)
