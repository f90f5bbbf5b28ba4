package cn.elrozo.coach.ui.main

private data class MoreMenuGroup(
    val title: String,
    val items: List<HomeFeature>,
)
