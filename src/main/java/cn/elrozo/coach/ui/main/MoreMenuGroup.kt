/*
 * Holds a titled list of HomeFeature entries for one menu group.
 */
package cn.elrozo.coach.ui.main

internal data class MoreMenuGroup(
    val title: String,
    val items: List<HomeFeature>,
)
