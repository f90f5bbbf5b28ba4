/*
 * Pairs a tip voice's display name and key with its rawRes integer.
 */
package cn.elrozo.coach.ui.main

internal data class TipVoice(
    val name: String,
    val key: String,
    val rawRes: Int
)
