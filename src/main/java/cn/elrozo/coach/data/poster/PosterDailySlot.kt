/*
 * One poster in a daily feed day, with its position, thumbnail, status, tip, size and version.
 */
package cn.elrozo.coach.data.poster

data class PosterDailySlot(
    val id: String,
    val position: Int,
    val thumbnailUrl: String,
    val status: String,
    val clickTip: String,
    val width: Int,
    val height: Int,
    val version: String
)
