/*
 * Defines the closed set of commands for phone GPS collection. Each variant is either a singleton
 * object with no payload or a data class that carries its own inputs. Because the interface is
 * sealed, a `when` over it can cover every variant without an else branch. Data class variants
 * compare by their fields, so two commands built with equal values are equal.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.PhoneGpsContinuationThresholds
import cn.elrozo.coach.location.PhoneGpsAdapterSnapshot

internal sealed interface PhoneGpsCollectionCommand {
    data class Open(val routeUuid: String) : PhoneGpsCollectionCommand
    data class Gps(val snapshot: PhoneGpsAdapterSnapshot) : PhoneGpsCollectionCommand
    /**
     * The item id is nullable, so a capture can be requested without naming an item.
     */
    data class CaptureGps(val itemId: Int?) : PhoneGpsCollectionCommand
    /**
     * A template key is always required, while the custom text may be null.
     */
    data class CaptureStandalone(val templateKey: String, val customText: String?) : PhoneGpsCollectionCommand
    data class BeginContinuation(val thresholds: PhoneGpsContinuationThresholds) : PhoneGpsCollectionCommand
    /**
     * As an object, there is exactly one instance, and it carries no data.
     */
    object ConfirmContinuation : PhoneGpsCollectionCommand
    object RejectContinuation : PhoneGpsCollectionCommand
    object CancelContinuation : PhoneGpsCollectionCommand
    object SaveOnline : PhoneGpsCollectionCommand
    data class MoveTrackPoint(val index: Int, val latitude: Double, val longitude: Double) : PhoneGpsCollectionCommand
    data class MoveAnchor(val routeStepId: String, val latitude: Double, val longitude: Double) : PhoneGpsCollectionCommand
    data class AddCustomTemplate(val text: String) : PhoneGpsCollectionCommand
    /**
     * The before id is nullable, so a move can be issued without naming a following step.
     */
    data class MoveRouteStepBefore(val movingRouteStepId: String, val beforeRouteStepId: String?) : PhoneGpsCollectionCommand
    data class DeleteRouteStep(val routeStepId: String) : PhoneGpsCollectionCommand
    data class RequestInlineRecapture(val routeStepId: String) : PhoneGpsCollectionCommand
    data class BeginInlineEdit(val routeStepId: String) : PhoneGpsCollectionCommand
    data class SelectInlineEditStep(val routeStepId: String) : PhoneGpsCollectionCommand
    data class SetInlineEditProject(val itemId: Int) : PhoneGpsCollectionCommand
    data class SetInlineEditStandalone(val templateKey: String, val text: String) : PhoneGpsCollectionCommand
    /**
     * The voice text may be null whether or not the voice setting is enabled.
     */
    data class UpdateInlineEditVoice(val routeStepId: String, val enabled: Boolean, val text: String?) : PhoneGpsCollectionCommand
    data class DeleteInlineEditStep(val routeStepId: String) : PhoneGpsCollectionCommand
    object ApplyInlineEdit : PhoneGpsCollectionCommand
    object CancelInlineEdit : PhoneGpsCollectionCommand
}
