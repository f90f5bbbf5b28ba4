/*
 * Defines the sealed set of road-collection inputs, so a `when` over RoadCollectionInput can be
 * exhaustive. Each input carries the draft id it targets.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.RoadFeatureTemplate
import cn.elrozo.coach.data.road.RoadPlanCreateRequest
import cn.elrozo.coach.location.LocationSelectionSnapshot

sealed interface RoadCollectionInput {
    /**
     * Nullable for every input. OpenDraft fixes it to null, and all other inputs take it from the
     * caller.
     */
    val draftId: Long?

    data class OpenDraft(val request: RoadDetailLoadRequest) : RoadCollectionInput {
        override val draftId: Long? = null
    }

    data class CreateDraft(
        override val draftId: Long?,
        val request: RoadPlanCreateRequest
    ) : RoadCollectionInput

    data class Selection(
        override val draftId: Long?,
        val snapshot: LocationSelectionSnapshot
    ) : RoadCollectionInput

    /**
     * Unlike Selection, the snapshot here and in the mark and pause inputs is nullable, so these
     * inputs can be sent without a location selection.
     */
    data class Start(
        override val draftId: Long?,
        val snapshot: LocationSelectionSnapshot?
    ) : RoadCollectionInput

    /**
     * Each press is stamped twice, with pressElapsedRealtimeNanos and pressTimeMs, and the same
     * pair appears in both project marks.
     */
    data class MarkAnchor(
        override val draftId: Long?,
        val pressElapsedRealtimeNanos: Long,
        val pressTimeMs: Long,
        val snapshot: LocationSelectionSnapshot?
    ) : RoadCollectionInput

    /**
     * Only the start mark carries a RoadFeatureTemplate. MarkProjectEnd has no template.
     */
    data class MarkProjectStart(
        override val draftId: Long?,
        val template: RoadFeatureTemplate,
        val pressElapsedRealtimeNanos: Long,
        val pressTimeMs: Long,
        val snapshot: LocationSelectionSnapshot?
    ) : RoadCollectionInput

    data class MarkProjectEnd(
        override val draftId: Long?,
        val pressElapsedRealtimeNanos: Long,
        val pressTimeMs: Long,
        val snapshot: LocationSelectionSnapshot?
    ) : RoadCollectionInput

    data class DeferActiveProject(override val draftId: Long?) : RoadCollectionInput

    /**
     * Names the project to resume by its clientId string.
     */
    data class ResumeProject(
        override val draftId: Long?,
        val clientId: String
    ) : RoadCollectionInput

    data class Pause(
        override val draftId: Long?,
        val snapshot: LocationSelectionSnapshot?,
        val reason: String
    ) : RoadCollectionInput

    data class Complete(override val draftId: Long?) : RoadCollectionInput
}
