/*
 * Wraps a single banner image URL as a value type.
 */
package cn.elrozo.coach.data.home

data class HomeBanner(
    val imageUrl: String,
)
