/*
 * Sorts summaries by descending updatedAtMs. Swapping b and a in compareValues puts the most
 * recently updated first.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.Km3CollectionSummary

private class Km3CollectionViewModelPublishSortedByDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
            (b as Km3CollectionSummary).updatedAtMs,
            (a as Km3CollectionSummary).updatedAtMs
        )
}
