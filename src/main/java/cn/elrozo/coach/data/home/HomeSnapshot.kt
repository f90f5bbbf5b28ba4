/*
 * Immutable result of loadHome: banners, joke text and article categories.
 */
package cn.elrozo.coach.data.home

data class HomeSnapshot(
  val banners: List<HomeBanner>,
  val jokeText: String,
  val categories: List<HomeCategory>,
)
