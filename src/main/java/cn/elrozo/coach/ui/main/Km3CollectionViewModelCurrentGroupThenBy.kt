/*
 * Comparator that defers to the wrapped comparator first and casts both items to
 * Km3CollectionEnvelope only to break ties.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.Km3CollectionEnvelope

private class Km3CollectionViewModelCurrentGroupThenBy<T>(
    private val thenBy: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val thenResult = thenBy.compare(a, b)
        if (thenResult != 0) return thenResult
        // Items the wrapped comparator ranks equal fall back to ascending collectionId.
        return compareValues(
                (a as Km3CollectionEnvelope).collectionId,
                (b as Km3CollectionEnvelope).collectionId
            )
    }
}
