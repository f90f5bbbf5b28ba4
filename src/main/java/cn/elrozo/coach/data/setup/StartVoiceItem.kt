/*
 * Immutable value of four required string fields; equality compares all four.
 */
package cn.elrozo.coach.data.setup

data class StartVoiceItem(
    val id: String,
    val sort: String,
    val title: String,
    val limiting: String,
)
