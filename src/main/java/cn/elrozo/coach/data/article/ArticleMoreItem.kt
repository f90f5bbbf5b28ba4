/*
 * Immutable summary of one listed article, with every field a non-null string.
 */
package cn.elrozo.coach.data.article

data class ArticleMoreItem(
    val id: String,
    val title: String,
    val logo: String,
    val categoryName: String,
    val day: String,
)
