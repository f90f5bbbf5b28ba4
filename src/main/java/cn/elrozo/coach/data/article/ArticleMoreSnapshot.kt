/*
 * Pairs a total count, stored separately from items, with a list of article summaries.
 */
package cn.elrozo.coach.data.article

data class ArticleMoreSnapshot(
    val total: Int,
    val items: List<ArticleMoreItem>,
)
