/*
 * Groups title, badge, text, type and two image URLs into one immutable value.
 */
package cn.elrozo.coach.data.integral

data class IntegralPromo(
    val title: String,
    val badge: String,
    val imageUrl: String,
    val text: String,
    val type: String,
    val shareImageUrl: String
)
