package cn.elrozo.coach.data.notice

/** 单条公告详情。 */
data class NoticeDetail(
    val id: String,
    val title: String,
    val msg: String,
    val createdAt: String,
)
