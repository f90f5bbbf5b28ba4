/*
 * One ranking entry: a nickname, an avatar URL and points, all held as strings.
 */
package cn.elrozo.coach.data.integral

data class IntegralRankingItem(
    val nickname: String,
    val avatarUrl: String,
    val points: String
)
