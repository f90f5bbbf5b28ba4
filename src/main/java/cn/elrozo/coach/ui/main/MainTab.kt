/*
 * Bottom-navigation tabs, each pairing a display title with an unselected and a selected drawable
 * icon.
 */
package cn.elrozo.coach.ui.main

import androidx.annotation.DrawableRes

import cn.elrozo.coach.R

internal enum class MainTab(
    val title: String,
    @param:DrawableRes val icon: Int,
    @param:DrawableRes val selectedIcon: Int,
) {
    /**
     * Declaration order sets each tab's ordinal.
     */
    Home("首页", R.drawable.tab_home, R.drawable.tab_home_selected),
    Message("消息", R.drawable.tab_message, R.drawable.tab_message_selected),
    Teach("教学", R.drawable.tab_teach, R.drawable.tab_teach_selected),
    User("中心", R.drawable.tab_user, R.drawable.tab_user_selected),
}
