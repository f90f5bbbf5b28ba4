/*
 * Orders route summaries newest first, because compareValues receives b before a, reversing
 * updatedAt's natural order.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.PhoneGpsRouteSummary

internal object PhoneGpsRouteUpdatedAtDescending : Comparator<PhoneGpsRouteSummary> {
    override fun compare(a: PhoneGpsRouteSummary, b: PhoneGpsRouteSummary): Int = compareValues(b.updatedAt, a.updatedAt)
}
