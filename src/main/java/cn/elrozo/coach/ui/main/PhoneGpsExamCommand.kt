/*
 * Defines the closed set of commands for the phone-GPS exam screen: lifecycle signals, speech and
 * GPS updates wrapped as values, user selections and toggles, and exam actions. Because the
 * interface is sealed, a `when` without an else branch in this module must cover every command, so
 * adding one makes each such `when` fail to compile until it handles it.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.field.RoadAddressSelection
import cn.elrozo.coach.data.road.PhoneGpsExamCity
import cn.elrozo.coach.data.road.PhoneGpsExamField
import cn.elrozo.coach.data.road.PhoneGpsRouteSummary
import cn.elrozo.coach.data.student.BoundStudent
import cn.elrozo.coach.location.PhoneGpsAdapterSnapshot
import cn.elrozo.coach.speech.LocalSpeechEvent

internal sealed interface PhoneGpsExamCommand {
    /**
     * Commands without parameters are data objects, so each is a single instance with a readable
     * toString and no fields to compare.
     */
    data object Bootstrap : PhoneGpsExamCommand

    data object Destroy : PhoneGpsExamCommand

    data class Speech(val event: LocalSpeechEvent) : PhoneGpsExamCommand

    data class Gps(val snapshot: PhoneGpsAdapterSnapshot) : PhoneGpsExamCommand

    data class SelectStudent(val student: BoundStudent) : PhoneGpsExamCommand

    data class SelectField(val field: PhoneGpsExamField) : PhoneGpsExamCommand

    data object LocateCurrentCity : PhoneGpsExamCommand

    data class SelectCity(val city: PhoneGpsExamCity) : PhoneGpsExamCommand

    data class SelectRoute(val route: PhoneGpsRouteSummary) : PhoneGpsExamCommand

    data class ToggleLighting(val enabled: Boolean) : PhoneGpsExamCommand

    data class ToggleTrack(val enabled: Boolean) : PhoneGpsExamCommand

    data class UseKnownAddress(val selection: RoadAddressSelection) : PhoneGpsExamCommand

    data object RunButton : PhoneGpsExamCommand

    data object ManualFinish : PhoneGpsExamCommand

    /**
     * The project is named only by its logical id string, and nothing here checks that the id
     * exists.
     */
    data class ManualProject(val logicalId: String) : PhoneGpsExamCommand

    data object Abort : PhoneGpsExamCommand

    data object RetrySpeechProbe : PhoneGpsExamCommand
}
