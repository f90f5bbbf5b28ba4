/*
 * One light entry with an id, text fields and answer strings.
 */
package cn.elrozo.coach.data.setup

data class LightItem(
    val id: String,
    val sort: String,
    val title: String,
    val limiting: String,
    val answer: List<String>,
)
