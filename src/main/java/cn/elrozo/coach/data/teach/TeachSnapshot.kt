/*
 * Holds the parsed k3 banners; the count is recomputed from the list on each read.
 */
package cn.elrozo.coach.data.teach

data class TeachSnapshot(
    val k3Banners: List<TeachBanner>,
) {
    val k3BannerCount: Int get() = k3Banners.size
}
