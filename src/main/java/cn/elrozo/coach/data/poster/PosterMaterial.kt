/*
 * Holds one poster asset's texts, URLs, size fields and version as read-only values, compared
 * field by field as a data class.
 */
package cn.elrozo.coach.data.poster

data class PosterMaterial(
    val id: String,
    val date: String,
    val categoryName: String,
    val templateName: String,
    val title: String,
    val subtitle: String,
    val cta: String,
    val url: String,
    val thumbUrl: String,
    val width: Int,
    val height: Int,
    val bytes: Long,
    val version: String,
    val publishedAt: String
)
