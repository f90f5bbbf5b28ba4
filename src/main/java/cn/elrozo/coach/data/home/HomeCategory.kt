/*
 * Groups a category's id and title with its ordered list of articles.
 */
package cn.elrozo.coach.data.home

data class HomeCategory(
    val id: String,
    val title: String,
    val articles: List<HomeArticle>,
)
