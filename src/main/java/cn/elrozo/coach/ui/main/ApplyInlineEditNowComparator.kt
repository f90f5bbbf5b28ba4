/*
 * Sorts route summaries so the most recently updated one comes first.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.PhoneGpsRouteSummary

/**
 * 排序比较器：按 updatedAt 降序（最新优先），用于内联编辑后的列表排序。
 */
internal class ApplyInlineEditNowComparator : Comparator<PhoneGpsRouteSummary> {
    /**
     * Example: updatedAt 5 versus 9 returns positive, so the 9 entry sorts first.
     */
    override fun compare(a: PhoneGpsRouteSummary, b: PhoneGpsRouteSummary): Int = b.updatedAt.compareTo(a.updatedAt)
}
