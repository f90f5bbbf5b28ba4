/*
 * A user menu row with a title, an icon integer and a click action.
 */
package cn.elrozo.coach.ui.main

internal data class UserMenuItem(
    val title: String,
    val icon: Int,
    val onClick: () -> Unit
)
