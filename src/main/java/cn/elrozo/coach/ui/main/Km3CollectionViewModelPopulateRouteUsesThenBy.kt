/*
 * Ordering that asks the wrapped comparator first and, when it returns 0, compares the envelopes'
 * collectionId values in ascending order.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.Km3CollectionEnvelope

private class Km3CollectionViewModelPopulateRouteUsesThenBy<T>(
    private val thenBy: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val thenResult = thenBy.compare(a, b)
        if (thenResult != 0) return thenResult
        return compareValues(
                (a as Km3CollectionEnvelope).collectionId,
                (b as Km3CollectionEnvelope).collectionId
            )
    }
}
