/*
 * Poster details: id, title, path, head portrait and instr text.
 */
package cn.elrozo.coach.data.poster

data class PosterInfo(
    val id: String,
    val title: String,
    val path: String,
    val headPortrait: String,
    val instr: String
)
