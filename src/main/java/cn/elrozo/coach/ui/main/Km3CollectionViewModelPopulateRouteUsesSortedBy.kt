/*
 * Orders track points by ascending sequence number; items must be Km3TrackPoint.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.Km3TrackPoint

private class Km3CollectionViewModelPopulateRouteUsesSortedBy<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as Km3TrackPoint).sequence, (b as Km3TrackPoint).sequence)
}
