/*
 * One page of records plus a total that may equal the page size.
 */
package cn.elrozo.coach.data.statistics

data class VisitorRecordPage(
    val totalCount: Int,
    val items: List<VisitorRecord>,
)
