/*
 * Holds one article's id, title, image URL, day and visit count, all as strings.
 */
package cn.elrozo.coach.data.home

data class HomeArticle(
    val id: String,
    val title: String,
    val imageUrl: String,
    val day: String,
    val visitCount: String,
)
