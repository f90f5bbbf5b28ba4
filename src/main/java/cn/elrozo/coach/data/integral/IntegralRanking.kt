/*
 * Bundles a city name and its own rank and points, as strings, with ranking items.
 */
package cn.elrozo.coach.data.integral

data class IntegralRanking(
    val cityName: String,
    val myRank: String,
    val myPoints: String,
    val items: List<IntegralRankingItem>
)
