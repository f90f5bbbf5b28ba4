/*
 * Builds RoadAddressViewModel for a ViewModelProvider, passing it the repository, store and
 * session store given here. A null fieldRepository is forwarded unchanged. Requests for any
 * unrelated class throw IllegalArgumentException.
 */
package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import cn.elrozo.coach.data.field.FieldRepository
import cn.elrozo.coach.data.field.RoadAddressStore
import cn.elrozo.coach.data.session.SessionStore

class RoadAddressViewModelFactory(
    private val fieldRepository: FieldRepository?,
    private val store: RoadAddressStore,
    private val sessionStore: SessionStore,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The check also passes when the requested class is a supertype of RoadAddressViewModel,
        // so the unchecked cast to T still holds.
        if (modelClass.isAssignableFrom(RoadAddressViewModel::class.java)) {
            return RoadAddressViewModel(
                fieldRepository = fieldRepository,
                store = store,
                sessionStore = sessionStore,
            ) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
