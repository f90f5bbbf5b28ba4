/*
 * One day of the daily feed: its date, key, label and poster slots.
 */
package cn.elrozo.coach.data.poster

data class PosterDailyDay(
    val date: String,
    val dateKey: String,
    val label: String,
    val posters: List<PosterDailySlot>
)
