package cn.elrozo.coach.location

/**
 * A failure of the external RTK link; code is stable for callers, message is shown to the user.
 */
data class RtkManagerError(
    val code: String,
    val message: String,
)
