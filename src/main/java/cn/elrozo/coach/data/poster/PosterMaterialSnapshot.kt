/*
 * Groups a list of PosterMaterial items under one date string, read-only.
 */
package cn.elrozo.coach.data.poster

data class PosterMaterialSnapshot(
    val date: String,
    val items: List<PosterMaterial>
)
