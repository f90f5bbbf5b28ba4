/*
 * Describes one home-menu entry and the route and query it opens.
 */
package cn.elrozo.coach.ui.main

data class HomeFeature(
    val id: String,
    val title: String,
    val icon: Int,
    val routeId: Int,
    val query: String = "",
)
