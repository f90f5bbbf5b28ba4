/*
 * Builds PhoneGpsCollectionViewModel instances for ViewModelProvider by passing its repositories,
 * storages, access checker and optional starting route straight into the view model's constructor.
 * Every dependency is nullable, and the last four default to null, so callers can supply only the
 * catalog and route sources.
 */
package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import cn.elrozo.coach.data.road.PhoneGpsContinuationSettingsStorage
import cn.elrozo.coach.data.road.PhoneGpsEditableRoute
import cn.elrozo.coach.data.road.PhoneGpsRouteDataSource
import cn.elrozo.coach.data.road.PhoneGpsRouteDraftStorage
import cn.elrozo.coach.data.road.RoadConfigRepository
import cn.elrozo.coach.data.road.TrackOrderAccessChecker

class PhoneGpsCollectionViewModelFactory(
    private val catalogDataSource: RoadConfigRepository?,
    private val routeDataSource: PhoneGpsRouteDataSource?,
    private val initialRoute: PhoneGpsEditableRoute? = null,
    private val draftStore: PhoneGpsRouteDraftStorage? = null,
    private val trackOrderAccessChecker: TrackOrderAccessChecker? = null,
    private val continuationSettingsStore: PhoneGpsContinuationSettingsStorage? = null,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // require throws IllegalArgumentException when the requested class is neither
        // PhoneGpsCollectionViewModel nor a supertype of it, so the unchecked cast below runs only
        // for compatible types.
        require(modelClass.isAssignableFrom(PhoneGpsCollectionViewModel::class.java))
        @Suppress("UNCHECKED_CAST")
        return PhoneGpsCollectionViewModel(
            roadConfigRepository = catalogDataSource,
            routeRepository = routeDataSource,
            initialRoute = initialRoute,
            draftStorage = draftStore,
            trackOrderAccessChecker = trackOrderAccessChecker,
            continuationSettingsStorage = continuationSettingsStore,
        ) as T
    }
}
