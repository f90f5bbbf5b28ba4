/*
 * Pairs an image URL with a target path, both held as strings.
 */
package cn.elrozo.coach.data.integral

data class IntegralBanner(
    val imageUrl: String,
    val targetPath: String
)
