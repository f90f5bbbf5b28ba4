/*
 * Orders route summaries newest first, the same ordering as the inline-edit comparator.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.PhoneGpsRouteSummary

/**
 * 排序比较器：按 updatedAt 降序（最新优先），用于创建后的列表排序。
 */
internal class CreateComparator : Comparator<PhoneGpsRouteSummary> {
    /**
     * Swapping a and b reverses natural order; equal timestamps return 0.
     */
    override fun compare(
        a: PhoneGpsRouteSummary,
        b: PhoneGpsRouteSummary,
    ): Int = b.updatedAt.compareTo(a.updatedAt)
}
