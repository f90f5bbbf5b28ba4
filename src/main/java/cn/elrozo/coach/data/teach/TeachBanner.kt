/*
 * Carousel entry from TeachRepository; missing JSON fields become empty strings.
 */
package cn.elrozo.coach.data.teach

data class TeachBanner(
    val title: String,
    val imageUrl: String,
    val path: String,
    val query: String,
)
