package cn.elrozo.coach.data.road

/**
 * One judge item a field's judge rules can be set for.
 */
data class JudgeItem(
    val id: String,
    val name: String,
)
