/*
 * Read-only per-date summary pairing a count with one cover thumbnail URL.
 */
package cn.elrozo.coach.data.poster

data class PosterMaterialDate(
    val date: String,
    val count: Int,
    val coverThumbUrl: String
)
