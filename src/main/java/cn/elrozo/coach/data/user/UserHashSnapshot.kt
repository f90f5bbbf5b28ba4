package cn.elrozo.coach.data.user

/**
 * The user hash created for a module; never blank.
 */
data class UserHashSnapshot(
    val hash: String,
)
