/*
 * An item with an id and a title, plus answer keys and answers that default to empty.
 */
package cn.elrozo.coach.data.road

data class RandomLightItem(
    val id: String,
    val title: String,
    val answerKeys: List<String> = emptyList(),
    val answers: List<String> = emptyList(),
)
