/*
 * Builds a RoadPlanViewModel for ViewModelProvider from a possibly null repository and the draft
 * storage.
 */
package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import cn.elrozo.coach.data.road.RoadPlanDraftStorage
import cn.elrozo.coach.data.road.RoadPlanRepository

class RoadPlanViewModelFactory(
    private val repository: RoadPlanRepository?,
    private val draftStore: RoadPlanDraftStorage,
) : ViewModelProvider.Factory {
    /**
     * Every requested modelClass gets a RoadPlanViewModel, cast unchecked to T.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        RoadPlanViewModel(repository, draftStore) as T
}
