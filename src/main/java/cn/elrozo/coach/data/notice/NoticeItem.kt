package cn.elrozo.coach.data.notice

/** 公告列表条目。 */
data class NoticeItem(
    val id: String,
    val title: String,
    val createdAt: String,
)
