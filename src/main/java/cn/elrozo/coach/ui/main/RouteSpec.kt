/*
 * Describes one route by id, path, titles, stage, kind and items. The query defaults to empty.
 */
package cn.elrozo.coach.ui.main

data class RouteSpec(
    val id: Int,
    val path: String,
    val title: String,
    val stage: String,
    val kind: RouteKind,
    val summary: String,
    val items: List<String>,
    val query: String = "",
)
