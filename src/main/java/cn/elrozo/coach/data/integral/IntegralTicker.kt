/*
 * Immutable pair of an avatar URL string and a message string.
 */
package cn.elrozo.coach.data.integral

data class IntegralTicker(
    val avatarUrl: String,
    val message: String,
)
