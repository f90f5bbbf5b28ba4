package cn.elrozo.coach.data.setup

/**
 * One answer option of a field's lighting setup: its key, as stored in a light's answer list, and
 * the text shown for it.
 */
data class LightAnswer(
    val key: String,
    val value: String,
)
