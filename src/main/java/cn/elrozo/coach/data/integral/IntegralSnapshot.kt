/*
 * Immutable data class holding integral values: total, today, yesterday, rank and city name as
 * strings, plus task, banner, promo and ticker lists, a ranking and a record page.
 */
package cn.elrozo.coach.data.integral

data class IntegralSnapshot(
    val total: String,
    val today: String,
    val yesterday: String,
    val rank: String,
    val cityName: String,
    val tasks: List<IntegralTask>,
    val banners: List<IntegralBanner>,
    val promos: List<IntegralPromo>,
    val tickers: List<IntegralTicker>,
    val ranking: IntegralRanking,
    val records: IntegralRecordPage,
)
