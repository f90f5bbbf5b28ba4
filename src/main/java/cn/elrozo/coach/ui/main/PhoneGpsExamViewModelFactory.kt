/*
 * Builds PhoneGpsExamViewModel for a ViewModelProvider, passing nine dependencies straight through
 * in constructor order. nowMs and elapsedNanos are not passed, so the view model's system-clock
 * defaults apply. Field names differ from the view model's: api becomes catalog, pendingUsageStore
 * becomes usageOutbox and catalogDataSource becomes roadConfigRepository.
 */
package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import cn.elrozo.coach.data.road.PhoneGpsExamCatalogDataSource
import cn.elrozo.coach.data.road.PhoneGpsExamSelectionStore
import cn.elrozo.coach.data.road.PhoneGpsExamSessionLogger
import cn.elrozo.coach.data.road.PhoneGpsUsageOutbox
import cn.elrozo.coach.data.road.RoadConfigRepository
import cn.elrozo.coach.data.road.TrackOrderAccessChecker
import cn.elrozo.coach.data.student.BoundStudentDataSource
import cn.elrozo.coach.location.OfflineAdministrativeResolver
import cn.elrozo.coach.speech.LocalSpeechModule

class PhoneGpsExamViewModelFactory(
    private val api: PhoneGpsExamCatalogDataSource?,
    private val studentContextDataSource: BoundStudentDataSource?,
    private val offlineAdministrativeResolver: OfflineAdministrativeResolver,
    private val localSpeechModule: LocalSpeechModule,
    private val pendingUsageStore: PhoneGpsUsageOutbox,
    private val selectionStore: PhoneGpsExamSelectionStore,
    private val sessionLogger: PhoneGpsExamSessionLogger,
    private val catalogDataSource: RoadConfigRepository?,
    private val trackOrderAccessChecker: TrackOrderAccessChecker? = null,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Throws IllegalArgumentException for any requested class that PhoneGpsExamViewModel
        // cannot be assigned to; the unchecked cast below depends on this.
        require(modelClass.isAssignableFrom(PhoneGpsExamViewModel::class.java))
        return PhoneGpsExamViewModel(
            api,
            studentContextDataSource,
            offlineAdministrativeResolver,
            localSpeechModule,
            pendingUsageStore,
            selectionStore,
            sessionLogger,
            catalogDataSource,
            trackOrderAccessChecker,
        ) as T
    }
}
