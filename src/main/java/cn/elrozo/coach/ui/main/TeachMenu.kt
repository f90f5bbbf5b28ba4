/*
 * A teaching menu entry that targets a route by id, with an optional query and badge.
 */
package cn.elrozo.coach.ui.main

internal data class TeachMenu(
    val title: String,
    val icon: Int,
    val routeId: Int,
    val query: String = "",
    val badge: Boolean = false
)
