package cn.elrozo.coach.data.notice

/** 公告列表（总数 + 列表）。 */
data class NoticeListSnapshot(
    val total: Int,
    val items: List<NoticeItem>,
)
