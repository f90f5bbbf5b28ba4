/*
 * Daily poster feed made up of the server's date and a list of days.
 */
package cn.elrozo.coach.data.poster

data class PosterDailyFeed(
    val serverDate: String,
    val days: List<PosterDailyDay>
)
