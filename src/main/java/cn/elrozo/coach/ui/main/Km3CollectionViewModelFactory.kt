/*
 * Supplies Km3CollectionViewModel instances that share the given Km3CollectionStorage.
 */
package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import cn.elrozo.coach.data.road.Km3CollectionStorage

class Km3CollectionViewModelFactory(private val storage: Km3CollectionStorage) :
    ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // An unrelated class fails here with IllegalArgumentException, so the unchecked cast only
        // runs for a matching type.
        require(modelClass.isAssignableFrom(Km3CollectionViewModel::class.java))
        return Km3CollectionViewModel(storage) as T
    }
}
