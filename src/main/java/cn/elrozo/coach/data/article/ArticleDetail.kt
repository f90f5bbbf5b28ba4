/*
 * Immutable value holding one article's full detail, with every field, content included, a
 * non-null string.
 */
package cn.elrozo.coach.data.article

data class ArticleDetail(
    val id: String,
    val title: String,
    val nickname: String,
    val logo: String,
    val content: String,
    val categoryId: String,
    val categoryName: String,
    val shareUrl: String,
)
