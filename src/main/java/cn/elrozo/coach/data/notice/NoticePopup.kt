package cn.elrozo.coach.data.notice

/** 首页公告弹窗信息。 */
data class NoticePopup(
    val id: String,
    val title: String,
    val logo: String,
    val msg: String,
)
