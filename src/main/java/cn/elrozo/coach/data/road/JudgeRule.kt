package cn.elrozo.coach.data.road

/** 判定规则。 */
data class JudgeRule(
    val id: String,
    val itemId: String,
    val itemName: String,
    val typeId: String,
    val value: String,
    val errorMessage: String,
)
