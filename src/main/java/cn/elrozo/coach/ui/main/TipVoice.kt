package cn.elrozo.coach.ui.main

/**
 * Voice tip tied to a raw resource id, looked up by key.
 */
private data class TipVoice(
    val name: String,
    val key: String,
    val rawRes: Int
)
