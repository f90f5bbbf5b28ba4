/*
 * Orders route summaries newest first, matching the create and inline-edit comparators exactly.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.PhoneGpsRouteSummary

/**
 * 排序比较器：按 updatedAt 降序（最新优先），用于保存到线上后的列表排序。
 */
internal class SaveOnlineNowComparator : Comparator<PhoneGpsRouteSummary> {
    /**
     * Equal updatedAt returns 0; example: 3 versus 7 gives positive, so 7 leads.
     */
    override fun compare(
        a: PhoneGpsRouteSummary,
        b: PhoneGpsRouteSummary,
    ): Int = b.updatedAt.compareTo(a.updatedAt)
}
