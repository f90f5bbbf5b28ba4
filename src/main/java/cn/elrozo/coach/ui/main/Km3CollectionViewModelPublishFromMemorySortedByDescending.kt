/*
 * Orders summaries newest first. Passing b before a to compareValues reverses the ascending
 * updatedAtMs order.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.Km3CollectionSummary

private class Km3CollectionViewModelPublishFromMemorySortedByDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
            (b as Km3CollectionSummary).updatedAtMs,
            (a as Km3CollectionSummary).updatedAtMs
        )
}
