package cn.elrozo.coach.data.user

/**
 * A driving school offered in a city, as picked in the region editor.
 */
data class SchoolItem(
    val id: String,
    val name: String,
)
