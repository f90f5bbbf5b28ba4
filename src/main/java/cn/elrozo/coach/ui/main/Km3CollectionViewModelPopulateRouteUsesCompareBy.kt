/*
 * Puts the root envelope first: a match with rootCollectionId gives false, and false sorts before
 * true.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.Km3CollectionEnvelope

private class Km3CollectionViewModelPopulateRouteUsesCompareBy<T>(
    private val viewModel: Km3CollectionViewModel,
) : Comparator<T> {
    /**
     * rootCollectionId is read from the view model on every comparison, so it must not change
     * mid-sort.
     */
    override fun compare(a: T, b: T): Int = compareValues(
            (a as Km3CollectionEnvelope).collectionId != viewModel.rootCollectionId,
            (b as Km3CollectionEnvelope).collectionId != viewModel.rootCollectionId
        )
}
